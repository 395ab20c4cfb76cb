/*
 * Drains pending PreEvents rows for one client address and port on its own thread. Each pass
 * claims up to 100 unclaimed rows by stamping them with the session number, then passes them as
 * PreEvent objects to the cluster's limitEvents operation. On success the claimed rows are
 * deleted; on failure they are released with a higher error count. Passes repeat while rows
 * remain, and restart() either starts a new thread or asks the running one for another round, with
 * syn guarding the restart and stoped flags.
 */
package satis.prefault;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.management.ObjectName;

import org.jboss.logging.Logger;

import satis.faultmanagement.PreEvent;
import satis.server.ClusterHelper;
import satis.server.ServerHelper;

public class AlarmManagerThread implements Runnable
{
	private static Logger log = Logger.getLogger(AlarmManagerThread.class);
	
	String ip;
	int port;
	/**
	 * Written into sessionid to claim rows; 0 marks a row as unclaimed, and masrkAsCommited acts
	 * only on rows carrying this value.
	 */
	int session = 1;
	/**
	 * Read only by getState: processcount and errorcount accumulate event counts, and inworkcount
	 * holds the size of the batch inside the cluster call.
	 */
	int processcount = 0;
	int errorcount = 0;
	int inworkcount = 0;
	
	public String getState()
	{
		return ip+":"+port+": stoped="+stoped+" processcount="+processcount+" errorcount"+errorcount+" inwork="+inworkcount;
	}
	
	AlarmManagerThread(String ip, int port)
	{
		this.ip = ip;
		this.port = port;
	}

	/**
	 * stop() clears isStarded, ending run after the current pass; stoped is true while no thread
	 * runs this object, and restart() reads it to decide whether to spawn one.
	 */
	boolean isStarded = true;
	boolean stoped = true;
	Integer syn = new Integer(0);

	public void stop()
	{
		isStarded = false;
	}

	public void run()
	{
		// The inner loop repeats passes until one reports nothing left; then, under syn, a
		// restart() that arrived meanwhile forces another round, otherwise the object is marked
		// stopped so the next restart() spawns a fresh thread.
		boolean doit = true;
		while (doit&&isStarded)
		{
			// do while nobody touch this thread
			while (doit&&isStarded)
			{
				synchronized (syn)
				{
					// Cleared before each pass, so only a restart() arriving during this pass
					// triggers another round.
					restart = false;
				}
				doit = !getEventsForWork(ip, port);
			}
			synchronized (syn)
			{
				if (restart)
				{
					doit = true;
					restart = false;
					stoped = false;
				} else
				{
					stoped = true;
					doit = false;
				}
			}
		}
	}

	boolean restart = false;

	public void restart()
	{
		synchronized (syn)
		{
			if (stoped)
			{
				stoped = false;
				Thread t = new Thread(this,"AlarmManagerThread ("+ip+":"+port+")");
				t.start();
			} else
				restart = true;
		}
	}
	
	private String getWorkStart()
	{
		Date d = new Date(System.currentTimeMillis());
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		return df.format(d);
	}
	
	/**
	 * At most this many rows are claimed per pass; reaching a further row makes the pass report
	 * that work remains.
	 */
	private static int maxAlarmCount = 100;

	private boolean getEventsForWork(String addr, int port)
	{
		// True means nothing remains; it also stays true when no connection exists or the claim
		// throws, which ends the run loop instead of retrying.
		boolean all = true;

		Connection con = ServerHelper.getConnection();
		if (con == null)
		{
			return all;
		}
		// get from pre events
		Vector v = new Vector();
		boolean doStart = false;
		try
		{
			PreparedStatement pst;
			// The select and the per-row claims share one transaction, so a failure rolls back
			// every claim and the rows stay pending.
			con.setAutoCommit(false);
			
			pst = con.prepareStatement("select cip,cport,sessionid,nodeID, nodeStatus, time, sndr, msg," +
					"clr, setIsAlarm, pV, teleportID, teleportName," +
					"cold, byi,workstart from PreEvents where cip=? and cport=? and sessionid=? and errorcount<? order by time,clr", 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			pst.setFetchSize(maxAlarmCount + 2);
			
			all = getEventsForWork(addr, port, con, pst, v);
			
			pst.close();
			con.commit();
			con.close();
			
			doStart = true;
		} catch (Exception e)
		{
			e.printStackTrace();
			doStart = false;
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
		}
		// The controller is called only after the claim has committed; its result decides whether
		// masrkAsCommited deletes or releases the rows.
		if (doStart && v.size() > 0&&isStarded)
		{
			this.processcount += v.size();
			boolean res = startController(addr, port, v, session);
			masrkAsCommited(addr, port, session, res);

			if (!res)
				all = false;
		}
		return all;
	}

	private boolean getEventsForWork(String addr, int port, Connection con,
			PreparedStatement st, Vector ev) throws Exception
	{
		boolean all = true;
		st.setString(1, addr);
		st.setInt(2, port);
		// Sessionid 0 selects unclaimed rows, and errorcount below 2 skips rows that have already
		// failed twice.
		st.setInt(3, 0);
		st.setLong(4, 2);
		ResultSet r =st.executeQuery();
		String workStart = getWorkStart();
		int count = 0;
		while (r.next())
		{
			// Example: with 250 pending rows, the first pass claims 100, meets row 101 and returns
			// false; the next passes claim 100 and then 50, and the last returns true.
			if (count >= maxAlarmCount)
			{
				all = false;
				break;
			}
			long nodeid = r.getLong(4);
			int nodeStatus = r.getInt(5);
			long time = r.getLong(6);
			String sndr = r.getString(7);
			String msg = r.getString(8);
			boolean clr = r.getInt(9) == 1;
			Boolean setIsAlarm = null;
			if (r.getString(10) != null)
				setIsAlarm = r.getInt(10) == 1;
			String pV = r.getString(11);
			Long teleportID = null;
			// Tested through getString because getLong and getInt return 0 for SQL NULL; these
			// nullable columns keep null in the PreEvent.
			if (r.getString(12) != null)
				teleportID = r.getLong(12);
			String teleportName = r.getString(13);
			boolean cold = r.getInt(14) == 1;
			int by = r.getInt(15);
			r.updateLong(3, session);
			r.updateString(16, workStart);
			r.updateRow();
			PreEvent e = new PreEvent(nodeid, nodeStatus, time, sndr, msg, clr,
					setIsAlarm, pV, teleportID, teleportName, cold, by);
			ev.add(e);
			count++;
		}
		r.close();
		return all;
	}

	/**
	 * A failed row goes back to sessionid 0 with errorcount raised, so it is retried once before
	 * the errorcount filter excludes it.
	 */
	private void masrkAsCommited(String addr, int port, long session, boolean opResult)
	{
		Connection con = ServerHelper.getConnection();
		if (con == null)
		{
			return;
		}
		try
		{
			PreparedStatement st;
			con.setAutoCommit(false);
			if (opResult)
				st = con
						.prepareStatement("delete from  PreEvents  where cip=? and cport=? and sessionid=?");
			else
			{
				st = con
						.prepareStatement("update PreEvents set errorcount=errorcount+1,sessionid=0 where cip=? and cport=? and sessionid=?");
			}
			st.setString(1, addr);
			st.setInt(2, port);
			st.setLong(3, session);
			st.executeUpdate();
			st.close();
			con.commit();
			con.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				con.rollback();
			} catch (Exception e1)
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
		}

	}

	
	/**
	 * Calls limitEvents on the EventPoolManagement MBean with address, port, events and -1; an
	 * exception, a null reply or Boolean.FALSE all count as failure.
	 */
	private boolean startController(String addr, int port, Vector ev,
			long session)
	{
		this.inworkcount = ev.size();
		long startTimeAdd = System.currentTimeMillis();
		Object retValue = null;
		try
		{
			retValue = ClusterHelper.invoke(new ObjectName(
					"satis.fault:service=EventPoolManagement"), "limitEvents",
					new Object[]
					{ addr, new Integer(port), ev, new Integer(-1) },
					new String[]
					{ "java.lang.String", "int", "java.util.Vector", "long" });
		} catch (Exception ex1)
		{
			ex1.printStackTrace();
		}
		this.inworkcount = 0;
		boolean noerror = true;
		if (retValue == null || retValue.equals(Boolean.FALSE))
		{
			noerror = false;
			this.errorcount+=ev.size();
			log.info("retVal = NULL for " + addr + ":" + port + " return status="
					+ retValue+" size="+ev.size());
			log.info("retVal time="
					+ (System.currentTimeMillis() - startTimeAdd));
		}		
		log
				.trace("alltimeevent: "
						+ (System.currentTimeMillis() - startTimeAdd)
						+ " res=" + noerror);
		return noerror;
	}

}
