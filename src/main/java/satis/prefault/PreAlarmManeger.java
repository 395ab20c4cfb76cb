/*
 * Buffers incoming events in the PreEvents table and dispatches them per client endpoint.
 * addEvents hands each batch to a single insert thread through a synchronous queue and blocks
 * until that thread has committed or failed it. After each insert the main thread is woken; it
 * finds endpoints with pending rows and starts or re-triggers one AlarmManagerThread per address
 * and port. start() must run first, since it resets all session claims and launches both threads,
 * while stop() halts them and fails callers still waiting to hand off.
 */
package satis.prefault;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;

import satis.faultmanagement.OperationController;
import satis.faultmanagement.PreEvent;
import satis.server.ServerHelper;

public class PreAlarmManeger implements PreAlarmManagerMBean, Runnable
{
	private static Logger log =  Logger.getLogger(PreAlarmManeger.class);
	
	/**
	 * Resetting sessionid to 0 returns rows claimed before this start to the pending pool; if that
	 * step throws, no thread is started.
	 */
	public void start()
	{
		clearOldSession();
		// start main thread
		Thread t = new Thread(this,"MainPreAlarmThread");
		Thread t1 = new Thread(new InsertTask(), "InsertPreAlarmThread");
		// Set before the threads start because both of their loops exit as soon as it is false.
		isStarted = true;
		t.start();
		t1.start();
		log.info("start");

	}
	
	/**
	 * Builds one HTML line per endpoint thread under the alarmThreads lock, so stop() cannot clear
	 * the map midway.
	 */
	public String showLoadStats()
	{
		StringBuffer b = new StringBuffer();
		b.append("isStarted="+isStarted);
		b.append("<br/>");
		synchronized (alarmThreads)
		{
			Iterator<AlarmManagerThread> it = alarmThreads.values().iterator();
			for (; it.hasNext();)
			{
				AlarmManagerThread t = it.next();
				b.append(t.getState());
				b.append("<br/>");
				
			}
		}
		return b.toString();
	}
	
	/**
	 * One addEvents call: its events, the completion signal the caller awaits, the endpoint, and
	 * the text stored in the workstart column.
	 */
	public class PreAlarmInsertTask
	{
		public Vector data =null;
		public OperationController cdl =null;
		String addr;
		int port;
		String time;
	}
	
	public boolean addEvents(String addr, int port, Vector ev)
	{
		if (ev==null||ev.size()<1)
			return true;//nothing to do
		long start = System.currentTimeMillis();
		// Counted down once by the insert thread, by stop() or on a failure path; succeed() is
		// called only after commit, so isSucceeded is true only when the events are stored.
		OperationController c = new OperationController(1);
		PreAlarmInsertTask task = new PreAlarmInsertTask();
		task.cdl = c;
		task.data = ev;
		task.addr = addr;
		task.port = port;
		task.time="insert at: "+getWorkStart();
		try
		{
			// once stop has ended the insert thread nothing takes the task, so it is refused
			while (!tasks.offer(task, 1, TimeUnit.SECONDS))
				if (!isStarted)
					return false;
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
			Thread.currentThread().interrupt();
			return false;
		}
		try
		{
			c.await();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		log.trace("time to insert ivent to temp: " + (System.currentTimeMillis() - start)+" result="+c.isSucceeded());
		return c.isSucceeded();
		
	}
	
	/**
	 * Synchronous hand-off: offer waits until the insert thread takes the task, and poll() only
	 * returns a task from a caller already waiting in offer.
	 */
	private SynchronousQueue<PreAlarmInsertTask> tasks = new SynchronousQueue();
	
	public static int DB_TYPE;
	
	public static final  int DB_MYSQL = 1;
	public static final  int DB_ORACLE = 0;
	
	static{
		// Any value other than exactly MySQL, including an unset property, selects the Oracle
		// statement.
		String ver = System.getProperty("DBVersion");
		if("MySQL".equals(ver))
			DB_TYPE=DB_MYSQL;
		else
			DB_TYPE=DB_ORACLE;
	}
	
	public class InsertTask implements Runnable
	{
		
		public void run()
		{
			List<PreAlarmInsertTask> invoke = new ArrayList();
			for (;isStarted;)
			{
				PreAlarmInsertTask task = null;
				int count = 0;
				// Drains callers already waiting in offer and stops after six, so with the task
				// carried over from the timed poll one insert serves up to seven calls.
				while (((task = tasks.poll()) != null))
				{
					invoke.add(task);
					count++;
					if (count > 5)
					{
						break;
					}
				}
				if (invoke.size() > 0)
				{
					try
					{
						invokeTasks(invoke);
						// Wakes the main thread so the new rows are dispatched without waiting out
						// its ten-minute pause.
						newRequest();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					invoke.clear();
				}
				try
				{
					if(isStarted)
					{
						// The task taken here is inserted together with the next drained ones.
						task = tasks.poll(10, TimeUnit.MINUTES);
						if (task != null)
							invoke.add(task); 
					}
							
				} catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}
			// A task taken by the last timed poll after stop is counted down without succeed, so
			// its caller gets false.
			for (PreAlarmInsertTask p : invoke)
			{
				p.cdl.countDown();
			}
		}
		
	}
	
	
	private void invokeTasks(List<PreAlarmInsertTask> tasks) 
	{
		Connection con = ServerHelper.getConnection();
		if (con == null)
		{
			for (PreAlarmInsertTask p : tasks)
			{
				p.cdl.countDown();
			}
			return;
		}
		
		try
		{
			PreparedStatement st;
			con.setAutoCommit(false);
			// MySQL's insert ignore skips rows that conflict with a unique key, and the Oracle
			// form diverts rejected rows into ERR$_PreEvents, so one bad row does not fail the
			// batch.
			if(DB_TYPE==DB_MYSQL)
				st = con.prepareStatement(
					"insert ignore into PreEvents (cip,cport,sessionid," +
					"nodeID, nodeStatus, time, sndr, msg," +
					"clr, setIsAlarm, pV, teleportID, teleportName," +
					"cold, byi,workstart,errorcount) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)");
			else
				st = con.prepareStatement(
					"insert into PreEvents (cip,cport,sessionid," +
					"nodeID, nodeStatus, time, sndr, msg," +
					"clr, setIsAlarm, pV, teleportID, teleportName," +
					"cold, byi,workstart,errorcount) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0)  LOG ERRORS INTO ERR$_PreEvents REJECT LIMIT UNLIMITED");
			int count =0;
			for(int i=0;i<tasks.size();i++)
			{
				PreAlarmInsertTask p = tasks.get(i);
				for (int j = 0; p.data !=null&& j < p.data.size(); j++)
				{
					PreEvent e = (PreEvent) p.data.get(j);
					st.setString(1, p.addr);
					st.setInt(2, p.port);
					// Sessionid 0 and errorcount 0 make each inserted row pending for the dispatch
					// query.
					st.setLong(3, 0);
					st.setLong(4, e.node);
					st.setInt(5, e.status);
					st.setLong(6, e.time);
					if (e.sender != null)
						st.setString(7, e.sender);
					else
						st.setNull(7, Types.VARCHAR);
					if (e.message != null)
						st.setString(8, e.message);
					else
						st.setNull(8, Types.VARCHAR);
					st.setInt(9, e.clear ? 1 : 0);
					if (e.isAlarm != null)
						st.setInt(10, e.isAlarm.booleanValue() ? 1 : 0);
					else
						st.setNull(10, Types.INTEGER);
					if (e.pollValue != null)
						st.setString(11, e.pollValue);
					else
						st.setNull(11, Types.VARCHAR);
					if (e.tlprtID != null)
						st.setLong(12, e.tlprtID);
					else
						st.setNull(12, Types.INTEGER);
					if (e.tlprtName != null)
						st.setString(13, e.tlprtName);
					else
						st.setNull(13, Types.VARCHAR);
					st.setInt(14, e.coldStart?1:0);
					st.setInt(15, e.eventBY);
					st.setString(16, p.time);
					st.addBatch();
					count++;
					// Flushes every 101 rows; all batches share one transaction, so nothing is
					// visible before the commit.
					if(count>100)
					{
						st.executeBatch();
						log.trace("execute batch for "+count);
						count=0;
					}
				}
			}
			if(count>0)
			{
				log.trace("execute batch for "+count);
				st.executeBatch();
			}
			st.close();
			con.commit();
			for(int i=0;i<tasks.size();i++)
			{
				PreAlarmInsertTask p = tasks.get(i);
				p.cdl.succeed();
				p.cdl.countDown();
			}
			con.close();
			
		} catch (Exception e)
		{
			e.printStackTrace();
			// Every task in the group is counted down without succeed, so all of those addEvents
			// calls return false.
			for (PreAlarmInsertTask p : tasks)
			{
				p.cdl.countDown();
			}
			try
			{
				con.rollback();
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				con.close();
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			return;
		}				
	}

	private void clearOldSession()
	{
		Connection con = ServerHelper.getConnection();
		try
		{
			con.setAutoCommit(false);
			Statement st = con.createStatement();
			st.executeUpdate("update PreEvents set sessionid=0");
			st.close();
			con.commit();
			con.close();
		} catch (SQLException e)
		{
			e.printStackTrace();
			try
			{
				con.rollback();
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				con.close();
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
			throw new RuntimeException("can't clear sessions");
		}

	}

	public void stop()
	{
		// Clearing isStarted under the lock that getEventsForWork checks it under means no
		// endpoint thread is created or restarted once the map is cleared.
		synchronized (alarmThreads)
		{
			isStarted = false;
			Iterator<AlarmManagerThread> it = alarmThreads.values().iterator();
			for (; it.hasNext();)
			{
				AlarmManagerThread t = it.next();
				t.stop();
			}
			alarmThreads.clear();
		}
		PreAlarmInsertTask  t = null;
		try {
			// poll() takes tasks from callers waiting in offer. Counting them down lets their
			// addEvents return false.
			while ((t = tasks.poll()) != null)
			{
				t.cdl.countDown();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		isStarted = false;

	}

	/**
	 * Volatile because the caller, insert and main threads read it without a common lock.
	 */
	private volatile boolean isStarted = false;
	private Integer sem = new Integer(0);// for main thread
	/**
	 * The main loop clears this flag before each scan, so a request arriving during the scan skips
	 * the wait.
	 */
	boolean newrequest = false;// for main thread
	Map<String, AlarmManagerThread> alarmThreads = new HashMap();

	public void newRequest()
	{
		synchronized (sem)
		{
			newrequest = true;
			sem.notifyAll();
		}
	}

	public void run()
	{
		// main thread
		while (isStarted)
		{
			synchronized (sem)
			{
				newrequest = false;
			}
			getEventsForWork();
			if (isStarted)
			{
				synchronized (sem)
				{
					if (!newrequest)
						if (isStarted)
						{
							try
							{
								// Waits at most ten minutes, so pending rows are rescanned
								// periodically even without new inserts.
								sem.wait(10 * 1000 * 60);//10 min
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
				}
			}
		}
	}
	
	private String getWorkStart()
	{
		Date d = new Date(System.currentTimeMillis());
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return df.format(d);
	}

	private void getEventsForWork()
	{
		Connection con = ServerHelper.getConnection();
		if (con == null)
		{
			log.error("can't get connection");
			return;
		}
		try
		{
			Statement st  = con.createStatement();
			ResultSet r = st
			.executeQuery("select DISTINCT cip,cport from PreEvents where sessionid=0 and errorcount<2");
			while (r.next())
			{
				String addr = r.getString(1);
				int port = r.getInt(2);
				String id = addr + ":" + port;
				synchronized (alarmThreads)
				{
					if (!isStarted)
						break;
					AlarmManagerThread t = alarmThreads.get(id);
					if (t == null)
					{
						t = new AlarmManagerThread(addr, port);
						alarmThreads.put(id, t);
					}
					// Starts a thread if none runs for this endpoint, otherwise requests another
					// pass.
					t.restart();
				}
			}
			r.close();
			st.close();
			con.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				con.close();
			} catch (SQLException e1)
			{
				e1.printStackTrace();
			}
		}
	}

}
