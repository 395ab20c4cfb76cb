/*
 * Buffers batches of poll data sent in by other threads in a priority queue and writes them to the
 * database on one worker thread. addPollData wraps each batch in a task and wakes the worker. run
 * drains the queue and groups tasks until they hold more than 10000 rows. commitData then inserts
 * the rows, updates the newest value per node in PollingParam, stages the newest value per
 * (id,status) in LASTPOLL_TMP and merges it into LastPollByStatus, all in one transaction. Each
 * task's OperationController is counted down on commit, discard or shutdown, so callers can wait
 * on it; start must run before tasks are accepted.
 */
package satis.faultmanagement;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

import org.jboss.logging.Logger;

import satis.faultmanagement.sisql.FaultMng;
import satis.monitoringdata.LastPollByStatusPK;
import satis.server.ServerHelper;

public class EventPollThread implements Runnable {
	
	/**
	 * Cap on queued tasks; once the queue holds this many, addPollData returns null and drops the
	 * data.
	 */
	private static int VECTOR_LIMIT = 1000;
	
	private final static Logger log = Logger.getLogger(EventPollThread.class);
	
	protected Vector<Long> vec = new Vector<Long>();
	
	/**
	 * Polled in compareTo order, so high-priority tasks come out first; 100 is only the initial
	 * capacity, not a bound.
	 */
	PriorityBlockingQueue<PollInsertTask> queue = new PriorityBlockingQueue<PollInsertTask>(100);
	
	/**
	 * max keeps the largest queue size seen, vexCnt counts discarded tasks and exCnt their rows.
	 */
	protected int max = 0;
	protected int vexCnt = 0, exCnt = 0;
	protected long runTime = 0;
	protected long pollCount = 0;
	protected StringBuffer lastExeption = null;
	
	boolean started = false;
	Connection conn = null;
	PreparedStatement pollDataInsert = null;
	PreparedStatement pollingParamUpdate = null;
	PreparedStatement lastPollTmpInsert = null;
	PreparedStatement lastPollTempDelete = null;
	PreparedStatement lastPollByStatusMerge = null;
	/**
	 * Auto-commit is turned off so that every step of commitData commits or rolls back together.
	 * On any failure the connection is closed and conn left null, so initConnection keeps
	 * retrying.
	 */
	public void getConnection() {
		conn = ServerHelper.getConnection();
		if (conn == null)
			return;
		try {
			conn.setAutoCommit(false);
			
			// DB_TYPE 1: MySQL, otherwise Oracle
			if(FaultMng.DB_TYPE==FaultMng.DB_MYSQL){
				Statement st=conn.createStatement();
				st.executeUpdate("create TEMPORARY table IF NOT EXISTS LASTPOLL_TMP (ID bigint(20) NOT NULL,STATUS int(11) NOT NULL,TIME bigint(20) NOT NULL,VALUE varchar(255), CONSTRAINT PK_LASTPOLL_TMP PRIMARY KEY (ID,STATUS))");
				st.close();
				// INSERT IGNORE skips duplicate-key rows instead of failing the whole batch.
				pollDataInsert = conn.prepareStatement("INSERT IGNORE INTO PollData (time,value,id,status) VALUES (?,?,?,?)");
			}
			else{
				// Oracle DML error logging moves rejected rows to ERR$_POLLDATA, so the statement
				// itself does not fail on them.
				pollDataInsert = conn.prepareStatement("INSERT INTO PollData (time,value,id,status) VALUES (?,?,?,?)  LOG ERRORS INTO ERR$_POLLDATA REJECT LIMIT UNLIMITED");
			}
			// The last parameter is bound to the same time as the first, so the row only moves
			// forward and older data never overwrites a newer last poll.
			pollingParamUpdate = conn.prepareStatement("UPDATE PollingParam SET time=?,lastPoll=?,status=? WHERE nodeID=? AND time<?");

			lastPollTempDelete = conn.prepareStatement("delete from LASTPOLL_TMP");
			lastPollTmpInsert = conn.prepareStatement("insert into lastpoll_tmp(id,status,time,value) values(?,?,?,?)");
			if(FaultMng.DB_TYPE == FaultMng.DB_MYSQL) {
				// Inserts staged rows that have no equal or newer stored row; existing keys are
				// updated by the on-duplicate clause.
				lastPollByStatusMerge = conn.prepareStatement("insert into LastPollByStatus(id,status,time,value) (select t.id,t.status,t.time,t.value from lastpoll_tmp t where not exists (select lp.time from LastPollByStatus lp where lp.id=t.id and lp.status=t.status and lp.time>=t.time))  on duplicate key update LastPollByStatus.time=t.time ,LastPollByStatus.value=t.value");
			}
			else {
				// Updates a matched key only when the staged time is newer, and inserts keys that
				// are missing.
				lastPollByStatusMerge = conn.prepareStatement("merge into LastPollByStatus lp using (select distinct t.id,t.status,t.time,t.value from lastpoll_tmp t) tmp1 on (lp.id=tmp1.id and lp.status=tmp1.status) when matched THEN update set lp.time=tmp1.time,lp.value=tmp1.value where lp.time<tmp1.time when not matched THEN insert (lp.id,lp.status,lp.time,lp.value) values (tmp1.id,tmp1.status,tmp1.time,tmp1.value)");
			}

		} catch (Exception ex1) {
			try{
				conn.close();
			}
			catch(Exception ex){
				System.out.println(">>EventPollThread<< Cannot close connection");
			}
			ex1.printStackTrace();
			conn = null;
		}
	}
	Thread worker = null;
	/**
	 * started must be true before the thread runs, otherwise run's loop exits at once.
	 */
	public void start()
	{
		System.out.println("EventPollThread: starting...");
		started = true;
		worker = new Thread(this, "PollDataInsert");
		worker.start();
		System.out.println("EventPollThread: started");
	}
	/**
	 * The notify wakes the worker from its timed wait so it sees started=false without waiting out
	 * the period.
	 */
	public void stop(){
		started = false;
		synchronized (semaphor) {
			semaphor.notifyAll();
		}
		if(worker!=null){
			try {
				// Waits at most 30 s for the worker; a worker still running closes the connection itself.
				worker.join(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(conn!=null&&(worker==null||!worker.isAlive()))
			closeDB();
	}
	/**
	 * Higher priority sorts first: a task of priority 1 compared with one of 0 returns -1, so it
	 * is polled earlier; equal priorities compare as 0, so their order is not kept.
	 */
	public class PollInsertTask implements Comparable{
		public Vector<PrePollData> data=null;
		int priority=0;
		OperationController cdl=null;
		@Override
		public int compareTo(Object o) {
			if(o==null)
				return -1;
			if(o instanceof PollInsertTask){
				PollInsertTask other=(PollInsertTask)o;
				if(priority<other.priority)
					return 1;
				else if(priority==other.priority)
					return 0;
				else
					return -1;
			}
			return -1;
		}
	}
	/**
	 * high maps to priority 1. Returns null for null data or a full queue. When the thread is not
	 * started, the controller is counted down at once without succeed, so a waiting caller is not
	 * blocked.
	 */
	public OperationController addPollData(Vector data,boolean high){
		if(data==null)
			return null;
		if(queue.size()>=VECTOR_LIMIT){
			log.info("limit");
			return null;
		}
		PollInsertTask insert=new PollInsertTask();
		insert.data=data;
		insert.cdl=new OperationController(1);
		insert.priority=high?1:0;
		if(started){
			queue.add(insert);
			System.out.println("EventPollThread: size="+queue.size());
			int size=queue.size();
			if(size>max)
				max=size;
			synchronized (semaphor) {
				semaphor.notifyAll();
			}
		}
		else
			insert.cdl.countDown();
		return insert.cdl;
	}
	/**
	 * Each close has its own try so one failure does not skip the rest; the rollback drops
	 * uncommitted work, and conn=null makes initConnection reconnect.
	 */
	private void closeDB() {

		try {
			pollDataInsert.close();
		} catch (Exception ex) {
			System.out.println(">>EventPollThread<< Cannot close pstdb in stop()");
		}
		try {
			lastPollTempDelete.close();
		} catch (Exception ex) {
			System.out.println(">>EventPollThread<< Cannot close mySQLTemp in stop()");
		}
		try {
			pollingParamUpdate.close();
		} catch (Exception ex) {
			System.out.println(">>EventPollThread<< Cannot close pstu in stop()");
		}
		try {
			lastPollByStatusMerge.close();
		} catch (Exception ex) {
			System.out.println(">>EventPollThread<< Cannot close mergeTempStatus in stop()");
		}
		try {
			lastPollTmpInsert.close();
		} catch (Exception ex) {
			System.out.println(">>EventPollThread<< Cannot close uptadetByStatus in stop()");
		}
		try {
			conn.rollback();
		} catch (Exception ex) {
			System.out.println(">>EventPollThread<< Cannot rollback in stop()");
		}
		try {
			conn.close();
		} catch (Exception ex) {
			System.out.println(">>EventPollThread<< Cannot close con in stop()");
		}
		conn = null;
	}
	/**
	 * Retries once per second until a connection opens or stop clears started.
	 */
	private void initConnection() {
		while (conn == null && started) {
			getConnection();
			if (conn == null) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
			} else {
				break;
			}
		}
	}
	/**
	 * Used only as a monitor for wait/notify between the worker and addPollData or stop.
	 */
	Object semaphor = new Boolean(true);

	protected String stateBeforeException = "n/a";
	/**
	 * Keeps the stack trace plus the batch size and last row value at the time of failure, for
	 * diagnostics.
	 */
	private void saveLastException(Exception e) {
		StringWriter wr = new StringWriter();
		PrintWriter pr = new PrintWriter(wr);
		e.printStackTrace(pr);
		lastExeption = wr.getBuffer();
		stateBeforeException = "(batch size=" + batchSize + ",last data value=" + (cur == null ? "n/a" : cur.value) + ")";
	}
	/**
	 * batchSize counts rows in the current JDBC batch; the insert methods share it and commitData
	 * resets it after each flush.
	 */
	private int batchSize = 0;
	private PrePollData cur = null;
	/**
	 * Any exception rolls back every task in the list and closes the connection. pollCount grows
	 * even on failure: two tasks of 3 and 4 rows add 7.
	 */
	private void commitData(List<PollInsertTask> operations) {
		System.out.println("EventPollThread: commitData, count="+operations.size());
		long start = System.currentTimeMillis();
		int count = 0;
		batchSize = 0;
		cur = null;
		try {
			HashMap <Long,PrePollData> forupdate =new HashMap <Long,PrePollData>();
			HashMap <LastPollByStatusPK,PrePollData> forupdateByStatus =new HashMap <LastPollByStatusPK,PrePollData>();

			if (lastPollTempDelete != null)
				lastPollTempDelete.executeUpdate();
			for (PollInsertTask c : operations) {
				insertPollData(forupdate, forupdateByStatus,c.data);
				count += c.data.size();
			}
			if (batchSize > 0) {
				pollDataInsert.executeBatch();
				pollDataInsert.clearBatch();
				batchSize = 0;
			}
			// Cleared so that a failure in the later steps is not reported with a PollData row
			// value.
			cur = null;
			insertPollDataLast(forupdate);
			if (batchSize > 0) {
				pollingParamUpdate.executeBatch();
				pollingParamUpdate.clearBatch();
				batchSize = 0;
			}
			insertPollDataLastByStatus(forupdateByStatus);
			if (batchSize > 0) {
				lastPollTmpInsert.executeBatch();
				lastPollTmpInsert.clearBatch();
				batchSize = 0;
			}
			lastPollByStatusMerge.executeUpdate();

			conn.commit();
			// Controllers are marked succeeded only after commit returns; discardData counts them
			// down without succeed.
			for(PollInsertTask c:operations){
				c.cdl.succeed();
				c.cdl.countDown();
			}
		} catch (Exception e) {
			e.printStackTrace();
			saveLastException(e);
			discardData(operations);
		}

		operations.clear();
		pollCount+=count;
	}
	/**
	 * Each task counts as one failure in vexCnt and its rows in exCnt; closing the connection
	 * makes the next loop pass reconnect.
	 */
	private void discardData(List<PollInsertTask> operations){
		try {
			conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		for(PollInsertTask c:operations){
			c.cdl.countDown();
			vexCnt++;
			exCnt+=c.data.size();
		}
		closeDB();
	}
	@Override
	public void run() {
		// Each pass opens a connection if needed, drains the queue, commits the rest, then waits
		// up to 10 s or until notified.
		while(started){
			initConnection();
			final int limit=10000;
			final long period=10000;
			long start=System.currentTimeMillis();
			PollInsertTask task=null;
			int count=0;
			List<PollInsertTask> curOperations=new ArrayList<PollInsertTask>();
			while(started&&(task=queue.poll())!=null){
				System.out.println("EventPollThread: poll");
					if (conn == null) {
						initConnection();
					}
					// Tasks whose controller reports stopped are skipped and their rows never
					// written.
					if(!task.cdl.isStopped()){
						curOperations.add(task);
						count+=task.data.size();
						// Example: tasks of 6000 and 5000 rows give 11000 > 10000, so both commit
						// together and count resets; commitData empties the list.
						if(count>limit&&started){
							commitData(curOperations);
							count=0;
						}
					}
			}
			if (!curOperations.isEmpty()) {
				// If stop arrived mid-drain, the collected tasks are rolled back instead of
				// written.
				if(started)
					commitData(curOperations);
				else
					discardData(curOperations);
			}
			runTime+=System.currentTimeMillis()-start;
			synchronized(semaphor){
				try {
					semaphor.wait(period);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
				
		}
		// Tasks still queued after shutdown are released without being written.
		PollInsertTask rest;
		while((rest=queue.poll())!=null)
			rest.cdl.countDown();
		if(conn!=null)
			closeDB();
		
	}

	/**
	 * Among rows with the same key, only a strictly later time replaces the kept row, so ties keep
	 * the first one seen. Other exceptions are wrapped so that the caller only sees SQLException.
	 */
	public void insertPollData (HashMap <Long,PrePollData> forupdate,HashMap <LastPollByStatusPK,PrePollData> forupdateByStatus,Vector vecPD) throws SQLException{
		try {
			for (int i = 0; i < vecPD.size(); i++) {
				batchSize++;
				PrePollData pd = (PrePollData) vecPD.get(i);
				cur = pd;
				pollDataInsert.setLong(1, pd.time);
				pollDataInsert.setString(2, pd.value);
				pollDataInsert.setLong(3, pd.id);
				pollDataInsert.setInt(4, pd.status);
				pollDataInsert.addBatch();
				// keep only the newest data per id and per (id,status)
				PrePollData max=forupdate.get(pd.id);
				if(max==null)
					forupdate.put(pd.id, pd);
				else if(max.time<pd.time)
					forupdate.put(pd.id, pd);
				LastPollByStatusPK lpk=new LastPollByStatusPK(pd.id, pd.status);
				max=forupdateByStatus.get(lpk);
				if(max==null)
					forupdateByStatus.put(lpk, pd);
				else if(max.time<pd.time)
					forupdateByStatus.put(lpk, pd);

				// Flushing every 15001 rows bounds the size of the pending batch.
				if (batchSize > 15000) {
					batchSize = 0;
					pollDataInsert.executeBatch();
					pollDataInsert.clearBatch();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof SQLException)
				throw (SQLException) e;
			throw new SQLException(e);
		}
	}

	/**
	 * Writes the newest row per id, as collected by insertPollData, to PollingParam.
	 */
	public void insertPollDataLast(HashMap <Long,PrePollData> forupdate) throws SQLException{
		try {
			Iterator<PrePollData> it=forupdate.values().iterator();
			while(it.hasNext()){
				PrePollData pd=it.next();
				pollingParamUpdate.setLong(1, pd.time);
				pollingParamUpdate.setString(2, pd.value);
				pollingParamUpdate.setInt(3, pd.status);
				pollingParamUpdate.setLong(4, pd.id);
				pollingParamUpdate.setLong(5, pd.time);
				pollingParamUpdate.addBatch();
				batchSize++;
				if (batchSize > 15000) {
					batchSize = 0;
					pollingParamUpdate.executeBatch();
					pollingParamUpdate.clearBatch();
				}

			}
			
		}  catch (Exception e){
				// Unlike insertPollData, non-SQL exceptions here are printed and not rethrown.
				e.printStackTrace();
				if(e instanceof SQLException)
					throw (SQLException)e;
			}
	}
	/**
	 * Stages one row per (id,status) in LASTPOLL_TMP, which the merge statement in commitData
	 * reads.
	 */
	public void insertPollDataLastByStatus(HashMap <LastPollByStatusPK,PrePollData> forupdateByStatus) throws SQLException{
		try {
			Iterator<PrePollData> it=forupdateByStatus.values().iterator();
			while(it.hasNext()){
				PrePollData pd=it.next();
				lastPollTmpInsert.setLong(1,pd.id);
				lastPollTmpInsert.setInt(2, pd.status);
				lastPollTmpInsert.setLong(3, pd.time);
				lastPollTmpInsert.setString(4, pd.value);
				lastPollTmpInsert.addBatch();
				batchSize++;
				if (batchSize > 15000) {
					batchSize = 0;
					lastPollTmpInsert.executeBatch();
					lastPollTmpInsert.clearBatch();
				}
			}
		}  catch (Exception e){
			e.printStackTrace();
			if(e instanceof SQLException)
				throw (SQLException)e;
		}
	}
}
