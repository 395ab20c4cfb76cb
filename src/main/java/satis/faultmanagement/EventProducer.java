/*
 * Queues database writes for fault events and alarms and runs them on one background worker thread
 * in batched JDBC transactions. Callers hand an EventDBTask to the singleton through addNewTask
 * and wait on the returned OperationController; addTask starts the worker when none is running, or
 * flags the running one to loop again. The worker drains the shared queue into lists, and
 * executeBatch passes each list to doTask, which adds rows to lazily prepared statements on one
 * connection, executes them in a fixed order and commits. A failed batch is retried one task at a
 * time. Event ids come from getNextID, which reserves blocks of ids in the EventSequence table.
 * start must be called before tasks are accepted, and stop waits for the worker and then releases
 * whatever is still queued.
 */
package satis.faultmanagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.logging.Logger;

import satis.monitoringdata.Alarms;
import satis.monitoringdata.Events;
import satis.server.ServerHelper;

public class EventProducer implements Runnable {

	private static Logger log = Logger.getLogger(EventProducer.class);

	/**
	 * Set by start and cleared by stop; addTask and the worker loop both check it, so clearing it
	 * makes the worker leave after its current batch.
	 */
	private boolean isStarted = false;
	/**
	 * True while no worker thread is running; addTask starts a new thread only when this is true,
	 * and run sets it back when it exits.
	 */
	private boolean executionComleate = true;
	/**
	 * Set by addTask when a task arrives while a worker is running, so that worker drains the
	 * queue once more instead of exiting.
	 */
	private boolean restart = false;

	/**
	 * Last id handed out, or null when the block must be read again from EventSequence, either on
	 * first use or after a database error.
	 */
	Long eventIDSequence = null;
	/**
	 * Written by the helper thread in getNextID and read by the caller only after join, which is
	 * what makes the value visible.
	 */
	SQLException eventSeqError = null;

	private EventProducer() {
		eventIDSequence = null;
	}

	/**
	 * Lock for getNextID, so a single caller at a time advances the counter and writes the next
	 * block.
	 */
	private Object seqSync = new Boolean(true);

	/**
	 * Ids per reserved block; the database row always holds the first id of the next block.
	 */
	private static long sequenceBufferSize = 10;

	/**
	 * A batch is executed once it holds one more task than this value.
	 */
	private static int MaxBatchSize = 10;

	/**
	 * Returns the next event id. Ids are reserved in the database in blocks of
	 * sequenceBufferSize; the database access runs on a separate thread.
	 */
	private long getNextID() throws SQLException {
		// Worked example: if the row holds 30, the first call returns 30 and stores 40; later
		// calls return 31 to 39 from memory; the call that reaches 40 stores 50 and returns 40.
		// With an empty table the row is inserted with 10 and ids start at 1.
		synchronized (seqSync) {
			if (eventIDSequence == null) {
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						eventSeqError = null;
						Connection conn = ServerHelper.getConnection();
						if (conn == null) {
							eventSeqError = new SQLException("can't get connection for init event sequence");
						} else {
							try {
								conn.setAutoCommit(false);
								Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
										ResultSet.CONCUR_UPDATABLE);
								ResultSet res = st.executeQuery("select id,value from EventSequence where id=0");
								if (res.next()) {
									eventIDSequence = res.getLong(2);
									res.updateLong(2, eventIDSequence + sequenceBufferSize);
									res.updateRow();
								} else {
									res.moveToInsertRow();
									res.updateLong(1, 0);
									res.updateLong(2, sequenceBufferSize);
									res.insertRow();
									eventIDSequence = 1L;
								}
								res.close();
								st.close();
								conn.commit();
							} catch (SQLException e) {
								e.printStackTrace();
								eventSeqError = e;
								try {
									conn.rollback();
								} catch (SQLException e1) {
									e1.printStackTrace();
								}
							} finally {
								try {
									conn.close();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						}
					}

				});
				t.start();
				try {
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Resetting to null makes the next call read the row again rather than hand out
				// ids from a block that may not be stored.
				if (eventSeqError != null) {
					eventIDSequence = null;
					throw eventSeqError;
				}

			} else {
				eventIDSequence++;
				// Crossing into a new block writes the next block's start before the id is
				// returned, so ids from the new block are never given out unless the database
				// already records them as taken.
				if ((eventIDSequence % sequenceBufferSize) == 0) {
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							eventSeqError = null;
							Connection conn = ServerHelper.getConnection();
							if (conn == null) {
								eventSeqError = new SQLException("can't get connection for update event sequence");
							} else {
								try {
									conn.setAutoCommit(false);
									PreparedStatement st = conn.prepareStatement("update EventSequence set value=? where id=0");
									st.setLong(1, eventIDSequence + sequenceBufferSize);
									st.executeUpdate();
									st.close();
									conn.commit();
								} catch (SQLException e) {
									e.printStackTrace();
									eventSeqError = e;
									try {
										conn.rollback();
									} catch (SQLException e1) {
										e1.printStackTrace();
									}
								} finally {
									try {
										conn.close();
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}
							}

						}
					});

					t.start();
					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (eventSeqError != null) {
						eventIDSequence = null;
						throw eventSeqError;
					}

				}
			}
			return eventIDSequence;
		}
	}


	/**
	 * The constructor is private, so this instance is the only producer and all callers share its
	 * queue and worker.
	 */
	private static EventProducer producer = new EventProducer();

	public static EventProducer getEventProducer() {
		return producer;
	}

	/**
	 * Clears the flag under the lock before joining, so the worker sees it and returns; tasks
	 * still queued afterwards are released without a result being set.
	 */
	public void stop() {
		synchronized (this) {
			isStarted = false;
		}
		if (worker != null) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Task op = null;
		while ((op = tasks.poll()) != null) {
			op.control.countDown();
		}
	}

	public void start() {
		// Stopping first makes sure no old worker is still draining the queue when the flags are
		// reset.
		stop();
		synchronized (this) {
			// A worker that left on a cleared flag did not mark itself finished.
			executionComleate = true;
			restart = false;
			isStarted = true;
		}
	}

	/**
	 * Statistics fields updated by the worker in executeBatch and by addTask; getStatistics only
	 * reads them.
	 */
	private int maxWaitingBatch = 0;
	private int all = 0;
	private int batchCount = 0;
	private int batchErrCount = 0;
	private int batchOkCount = 0;

	private int allOk = 0;
	private int allErr = 0;
	private long executionTime = 0;

	public String getStatistics() {
		StringBuffer b = new StringBuffer(1024);
		b.append("maxWaitingBatch=").append(Integer.toString(maxWaitingBatch)).append(" ; ").append("all=" + all).append(" ; ")
				.append("allOk=" + allOk).append(" ; ").append("allErr=" + allErr).append(" ; ").append("batchCount=" + batchCount)
				.append(" ; ").append("batchOkCount=" + batchOkCount).append(" ; ").append("batchErrCount=" + batchErrCount)
				.append(" ; ").append("executionTime=" + executionTime);
		// Reports whether a worker thread is currently marked as running.
		b.append("\r threadActive=").append(!executionComleate);
		return b.toString();
	}

	/**
	 * Queue shared between callers, which add through addTask, and the worker, which polls it in
	 * run; stop also polls it to release leftovers.
	 */
	private ConcurrentLinkedQueue<Task> tasks = new ConcurrentLinkedQueue<Task>();

	/**
	 * The controller starts with a count of one; it is counted down once the task is written, has
	 * failed on its own, or is dropped because the producer is stopped, so a caller waiting on it
	 * is released in those cases.
	 */
	public OperationController addNewTask(EventDBTask task) {
		OperationController operation = new OperationController(1);
		Task t = new Task();
		t.control = operation;
		t.task = task;
		addTask(t);
		return operation;
	}

	Thread worker = null;

	private void addTask(Task task) {
		synchronized (this) {
			// Checked under the lock. A task given while stopped is released at once without
			// being written.
			if (!isStarted) {
				log.error("event producer not started");
				task.control.countDown();
				return;
			}
			tasks.add(task);
			int count = tasks.size();
			// Records the longest queue seen, as reported by getStatistics.
			if (count > maxWaitingBatch)
				maxWaitingBatch = count;
			// Starting the thread while holding the lock pairs with run, which decides under the
			// same lock whether to exit; a task added between the worker's last poll and that
			// decision sets restart and is picked up on another pass.
			if (executionComleate) {
				executionComleate = false;
				restart = false;

				worker = new Thread(this, "EventBatchProducer");
				worker.start();
			} else {
				restart = true;
			}
		}
	}

	/**
	 * Pairs a caller's task with the controller used to report its result and release the caller.
	 */
	class Task {
		EventDBTask task;
		OperationController control;
	}

	/**
	 * Each getter prepares its statement on the given connection once and then returns the cached
	 * one, so every row added during one doTask call goes into the same batch; doTask nulls the
	 * fields afterwards because the statements belong to the connection it closes.
	 */
	public PreparedStatement getCloseAlarmSt(Connection con) throws SQLException {
		if (closeAlarmSt == null) {
			closeAlarmSt = con.prepareStatement("update alarms set " + "timedown=?," + "severity=?," + "message=?," + "lastUpdated=?,"
					+ "sender=?" + " where paramID=? and nodeID=? and status=?");
		}
		return closeAlarmSt;
	}

	public PreparedStatement getCreateAlarmSt(Connection con) throws SQLException {
		if (createAlarmSt == null) {
			createAlarmSt = con.prepareStatement("insert into alarms (nodeID,status,severity,id,paramID,category,"
					+ "time,message,sender,fromip,location,isAlarm,paramStatus,lastupdated,timeup,timedown) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		}
		return createAlarmSt;
	}

	public PreparedStatement getCloseEventSt(Connection con) throws SQLException {
		if (closeEventSt == null) {
			closeEventSt = con.prepareStatement("update events set timedown=?,sender=? where id=?");
		}
		return closeEventSt;
	}

	public PreparedStatement getCreateEventSt(Connection con) throws SQLException {
		if (createEventSt == null) {
			createEventSt = con.prepareStatement("insert into events (id,"
					+ "nodeid,status,severity,paramid,category,time,message,sender,"
					+ "fromip,location,paramstatus,isAlarm,timeUp,timeDown) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		}
		return createEventSt;
	}

	public PreparedStatement getUpdateAlarmSt(Connection con) throws SQLException {
		if (updateAlarmSt == null) {
			updateAlarmSt = con.prepareStatement("update alarms set " + "severity=?," + "id=?," + "category=?,time=?," + "message=?,"
					+ "sender=?," + "fromip=?," + "location=?," + "isAlarm=?," + "paramStatus=?," + "lastupdated=?,"
					+ "timeup=?,timedown=? where paramID=? and nodeID=? and status=?");

		}
		return updateAlarmSt;
	}

	public PreparedStatement getUpdateObjectSt(Connection con) throws SQLException {
		if (updateObjectSt == null) {
			updateObjectSt = con.prepareStatement("UPDATE ObjectTable SET " + "severity=?," + "status=?," + "state=? WHERE nodeID=?");
		}
		return updateObjectSt;
	}

	/**
	 * Cached statements for the current batch; null means nothing of that kind has been added
	 * since the last doTask.
	 */
	private PreparedStatement closeAlarmSt = null;
	private PreparedStatement createAlarmSt = null;
	private PreparedStatement updateAlarmSt = null;
	private PreparedStatement closeEventSt = null;
	private PreparedStatement createEventSt = null;
	private PreparedStatement updateObjectSt = null;
	private PreparedStatement updateObjectActivitySt = null;
	private PreparedStatement updateObjectActivityConfSt = null;

	public PreparedStatement getUpdateObjectActivityConfSt(Connection con) throws SQLException {
		if (updateObjectActivityConfSt == null) {
			updateObjectActivityConfSt = con.prepareStatement("UPDATE SYSTEMCONF SET value=? WHERE id=? and name=?");
		}
		return updateObjectActivityConfSt;
	}

	public PreparedStatement getUpdateObjectActivitySt(Connection con) throws SQLException {
		if (updateObjectActivitySt == null) {
			updateObjectActivitySt = con.prepareStatement("UPDATE ObjectTable SET " + "severity=?," + "status=?," + "state=?,"
					+ "active=? WHERE nodeID=?");
		}
		return updateObjectActivitySt;
	}

	public PreparedStatement getCloseAllEventSt(Connection con) throws SQLException {
		if (closeAllEventSt == null) {
			closeAllEventSt = con.prepareStatement("update events set timedown=? where timedown=0 and nodeid=?");
		}
		return closeAllEventSt;
	}

	public PreparedStatement getCloseAllAlarmSt(Connection con) throws SQLException {
		if (closeAllAlarmSt == null) {
			closeAllAlarmSt = con.prepareStatement("update alarms set timedown=?,severity=? where timedown=0 and nodeid=?");
		}
		return closeAllAlarmSt;
	}

	private PreparedStatement closeAllEventSt = null;
	private PreparedStatement closeAllAlarmSt = null;

	/**
	 * The result code stays -3 if no connection is obtained or auto-commit cannot be switched off,
	 * becomes -4 if a later step fails, and is 0 on success; it is written to every task in the
	 * finally block.
	 */
	public void doTask(List<Task> p) throws Exception {
		Connection conn = ServerHelper.getConnection();
		if (conn == null) {
			for (EventProducer.Task d : p) {
				d.control.setOperationRes(-3);
			}
			throw new SQLException("can't get connection to db");
		} else {
			int res = 0;
			try {
				// Marking -3 before setAutoCommit lets the catch block tell a setup failure from a
				// failure while writing rows.
				res = -3;
				conn.setAutoCommit(false);
				res = 0;
				for (EventProducer.Task task : p) {
					doTask(task.task, conn);
				}

				// Batches run in this order. The close-all updates come first, so they only touch
				// rows already present before this batch's inserts, and alarms are inserted after
				// the events whose ids they carry.
				if (closeAllAlarmSt != null) {

					closeAllAlarmSt.executeBatch();
					closeAllAlarmSt.close();

				}

				if (closeAllEventSt != null) {

					closeAllEventSt.executeBatch();
					closeAllEventSt.close();

				}

				if (closeAlarmSt != null) {
					closeAlarmSt.executeBatch();
					closeAlarmSt.close();
				}

				if (closeEventSt != null) {
					closeEventSt.executeBatch();
					closeEventSt.close();
				}

				if (createEventSt != null) {
					createEventSt.executeBatch();
					createEventSt.close();
				}

				if (createAlarmSt != null) {
					createAlarmSt.executeBatch();
					createAlarmSt.close();
				}

				if (updateAlarmSt != null) {

					updateAlarmSt.executeBatch();
					updateAlarmSt.close();

				}

				if (updateObjectSt != null) {
					updateObjectSt.executeBatch();
					updateObjectSt.close();
				}

				if (updateObjectActivitySt != null) {
					updateObjectActivitySt.executeBatch();
					updateObjectActivitySt.close();
				}

				if (updateObjectActivityConfSt != null) {
					updateObjectActivityConfSt.executeBatch();
					updateObjectActivityConfSt.close();
				}

				conn.commit();

			} catch (Exception e) {
				if (res == 0) {
					res = -4;
				}
				e.printStackTrace();
				try {
					conn.rollback();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				throw e;
			} finally {
				try {

					if (closeAllAlarmSt != null) {
						closeAllAlarmSt.close();
					}

					if (closeAllEventSt != null) {
						closeAllEventSt.close();
					}

					if (closeAlarmSt != null) {
						closeAlarmSt.close();
					}

					if (closeEventSt != null) {
						closeEventSt.close();
					}

					if (createEventSt != null) {
						createEventSt.close();
					}

					if (createAlarmSt != null) {

						createAlarmSt.close();
					}

					if (updateAlarmSt != null) {
						updateAlarmSt.close();
					}

					if (updateObjectSt != null) {
						updateObjectSt.close();
					}

					if (updateObjectActivitySt != null) {
						updateObjectActivitySt.close();
					}

					if (updateObjectActivityConfSt != null) {
						updateObjectActivityConfSt.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					conn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				for (EventProducer.Task d : p) {
					d.control.setOperationRes(res);
				}
				// Clearing the cached statements makes the next batch prepare fresh ones on its
				// own connection instead of reusing closed ones.
				closeAlarmSt = null;
				closeEventSt = null;
				updateAlarmSt = null;
				updateObjectSt = null;
				createEventSt = null;
				createAlarmSt = null;
				updateObjectActivitySt = null;
				updateObjectActivityConfSt = null;
				closeAllAlarmSt = null;
				closeAllEventSt = null;

			}
		}
	}

	/**
	 * The alarm row is matched by paramID, nodeID and status, and gets the close time as both
	 * timedown and lastUpdated; the event is matched by the alarm's id.
	 */
	public void closeAlarm(EventDBTask task, Connection con) throws SQLException {
		PreparedStatement closeAlarmSt = getCloseAlarmSt(con);
		PreparedStatement closeEventSt = getCloseEventSt(con);
		closeAlarmSt.setLong(1, task.toCloseAlarm.getTimeDown());
		closeAlarmSt.setInt(2, task.toCloseAlarm.getSeverity());
		closeAlarmSt.setString(3, task.toCloseAlarm.getMessage());
		closeAlarmSt.setLong(4, task.toCloseAlarm.getTimeDown());
		closeAlarmSt.setString(5, task.toCloseAlarm.getSender());
		closeAlarmSt.setLong(6, task.toCloseAlarm.getParamID());
		closeAlarmSt.setLong(7, task.toCloseAlarm.getNodeID());
		closeAlarmSt.setInt(8, task.toCloseAlarm.getStatus());

		closeEventSt.setLong(1, task.toCloseAlarm.getTimeDown());
		closeEventSt.setString(2, task.toCloseAlarm.getSender());
		closeEventSt.setLong(3, task.toCloseAlarm.getId());

		closeAlarmSt.addBatch();
		closeEventSt.addBatch();
	}

	public void doInsertEvent(EventDBTask task, Connection con) throws SQLException {
		PreparedStatement createEvent = getCreateEventSt(con);
		// The new id is written back into the event, because doInsertAlarm and doUpdateAlarm read
		// it through getId when they run later for the same task.
		long id = getNextID();
		Events e = task.toInserEvent;
		e.setId(id);
		createEvent.setLong(1, id);
		createEvent.setLong(2, e.getNodeID());
		createEvent.setInt(3, e.getStatus());
		createEvent.setInt(4, e.getSeverity());
		createEvent.setLong(5, e.getParamID());
		createEvent.setString(6, e.getCategory());
		createEvent.setLong(7, e.getTime());
		createEvent.setString(8, e.getMessage());
		createEvent.setString(9, e.getSender());
		createEvent.setString(10, e.getFromIP());
		createEvent.setLong(11, e.getLocation());
		if (e.getParamstatus() != null) {
			createEvent.setInt(12, e.getParamstatus());
		} else {
			createEvent.setNull(12, Types.INTEGER);
		}
		createEvent.setInt(13, e.getIsAlarm());
		createEvent.setLong(14, e.getTimeUp());
		createEvent.setLong(15, e.getTimeDown());
		createEvent.addBatch();
	}

	public void doInsertAlarm(EventDBTask task, Connection con) throws SQLException {
		Events e = task.toInserEvent;
		Alarms a = task.toInsertAlarm;

		PreparedStatement createAlarm = getCreateAlarmSt(con);
		createAlarm.setLong(1, a.getNodeID());
		createAlarm.setInt(2, a.getStatus());
		createAlarm.setInt(3, a.getSeverity());
		// The alarm's id column takes the id of the event just inserted, not an id of its own.
		createAlarm.setLong(4, e.getId());
		createAlarm.setLong(5, a.getParamID());
		createAlarm.setString(6, a.getCategory());
		createAlarm.setLong(7, a.getTime());
		createAlarm.setString(8, a.getMessage());
		createAlarm.setString(9, a.getSender());
		createAlarm.setString(10, a.getFromIP());
		createAlarm.setLong(11, a.getLocation());
		createAlarm.setInt(12, a.getIsAlarm());
		if (a.getParamStatus() != null) {
			createAlarm.setInt(13, a.getParamStatus());
		} else {
			createAlarm.setNull(13, Types.INTEGER);
		}
		// lastupdated takes the alarm's time, while timeup and timedown come from the event rather
		// than the alarm.
		createAlarm.setLong(14, a.getTime());
		createAlarm.setLong(15, e.getTimeUp());
		createAlarm.setLong(16, e.getTimeDown());
		createAlarm.addBatch();
	}

	public void doUpdateAlarm(EventDBTask task, Connection con) throws SQLException {
		Events e = task.toInserEvent;
		Alarms a = task.toUpdateAlarm;

		PreparedStatement updateAlarm = getUpdateAlarmSt(con);
		updateAlarm.setInt(1, a.getSeverity());
		// Points the existing alarm, matched by paramID, nodeID and status in the last three
		// parameters, at the newly inserted event.
		updateAlarm.setLong(2, e.getId());
		updateAlarm.setString(3, a.getCategory());
		updateAlarm.setLong(4, a.getTime());
		updateAlarm.setString(5, a.getMessage());
		updateAlarm.setString(6, a.getSender());
		updateAlarm.setString(7, a.getFromIP());
		updateAlarm.setLong(8, a.getLocation());
		updateAlarm.setInt(9, a.getIsAlarm());
		if (a.getParamStatus() != null) {
			updateAlarm.setInt(10, a.getParamStatus());
		} else {
			updateAlarm.setNull(10, Types.INTEGER);
		}
		updateAlarm.setLong(11, a.getTime());
		updateAlarm.setLong(12, e.getTimeUp());
		updateAlarm.setLong(13, e.getTimeDown());
		updateAlarm.setLong(14, a.getParamID());
		updateAlarm.setLong(15, a.getNodeID());
		updateAlarm.setInt(16, a.getStatus());
		updateAlarm.addBatch();
	}

	/**
	 * Order matters here: the event must be inserted before the alarm so its id is set. An alarm
	 * is written only when an event is inserted, and an insert takes precedence over an update.
	 */
	public void doTask(EventDBTask task, Connection con) throws SQLException {
		// A node with active equal to 1 first has all its open alarms and events closed at the
		// task's time.
		if (task.nodeid != null && task.active != null && task.active == 1) {
			doCloseAll(task, con);
		}
		if (task.toCloseAlarm != null) {
			closeAlarm(task, con);
		}

		if (task.toInserEvent != null) {
			doInsertEvent(task, con);

			if (task.toInsertAlarm != null) {
				doInsertAlarm(task, con);
			} else if (task.toUpdateAlarm != null) {
				doUpdateAlarm(task, con);
			}

		}

		if (task.nodeid != null) {
			doUpdateObject(task, con);
		}
	}

	/**
	 * Only rows with timedown 0 for the node are closed; alarms closed this way get severity -1.
	 */
	private void doCloseAll(EventDBTask task, Connection con) throws SQLException {
		PreparedStatement st;
		st = getCloseAllAlarmSt(con);
		st.setLong(1, task.time);
		st.setInt(2, -1);
		st.setLong(3, task.nodeid);
		st.addBatch();

		st = getCloseAllEventSt(con);
		st.setLong(1, task.time);
		st.setLong(2, task.nodeid);
		st.addBatch();
	}

	/**
	 * Without an activity value only severity, status and state are written; with one the node's
	 * active column is also set and the SYSTEMCONF row named Active for that node gets the value
	 * as text.
	 */
	public void doUpdateObject(EventDBTask task, Connection con) throws SQLException {

		PreparedStatement updateObject = null;

		if (task.active == null) {
			updateObject = getUpdateObjectSt(con);
			updateObject.setLong(4, task.nodeid);
		} else {
			updateObject = getUpdateObjectActivitySt(con);
			updateObject.setInt(4, task.active);
			updateObject.setLong(5, task.nodeid);
			PreparedStatement conf = getUpdateObjectActivityConfSt(con);
			conf.setString(1, task.active.toString());
			conf.setLong(2, task.nodeid);
			conf.setString(3, "Active");
			conf.addBatch();
		}
		// Both statements take severity, status and state as their first three parameters, so
		// these are set after the statement is chosen.
		updateObject.setInt(1, task.severity);
		updateObject.setInt(2, task.status);
		updateObject.setInt(3, task.state);
		updateObject.addBatch();
	}

	/**
	 * Worked example: a batch of 3 with one bad task adds 3 to all and allErr, then retries each
	 * task alone, adding 3 more to all, 2 to allOk and 1 to allErr, so all ends at 6.
	 */
	public void executeBatch(List<Task> p) {

		all += p.size();
		batchCount++;

		try {
			long delta = System.currentTimeMillis();
			doTask(p);
			delta = System.currentTimeMillis() - delta;
			executionTime += delta;
			for (EventProducer.Task d : p) {
				d.control.setOperationRes(0);
				d.control.succeed();
				d.control.countDown();
			}
			allOk += p.size();
			batchOkCount++;
		} catch (Exception e) {
			e.printStackTrace();
			allErr += p.size();
			batchErrCount++;
			// A failed single task is only released here; its result code was already set to -3 or
			// -4 by doTask.
			if (p.size() > 1) {
				// retry each task of the failed batch on its own
				for (Task d : p) {
					List<Task> one = new ArrayList<Task>();
					// The result is reset before the retry, so the code the caller finally sees
					// comes from its own single-task attempt.
					d.control.setOperationRes(0);
					one.add(d);
					executeBatch(one);
				}
			} else {
				for (EventProducer.Task d : p) {
					d.control.countDown();
				}
			}
		}
		p.clear();
	}

	@Override
	public void run() {

		boolean work = true;
		List<Task> p = null;
		try {

			// Each pass drains the queue; the loop repeats only when addTask set restart while
			// this pass was running.
			while (work && isStarted) {

				Task op = null;
				int count = 0;
				p = new ArrayList<Task>();
				while ((isStarted) && ((op = tasks.poll()) != null)) {

					p.add(op);
					count++;
					// With MaxBatchSize at 10, a batch is sent when it reaches 11 tasks; 25 queued
					// tasks go out as 11, 11 and then 3 after the inner loop ends.
					if ((count > MaxBatchSize) && (isStarted)) {
						count = 0;
						executeBatch(p);
						p.clear();
					}
				}
				if (count > 0) {

					// If the producer was stopped during draining, the collected tasks are
					// released without being written.
					if (!isStarted) {
						for (EventProducer.Task d : p) {
							d.control.countDown();
						}
						p.clear();
					} else {
						executeBatch(p);
					}
				}
				// Deciding under the same lock addTask uses means a task added now either sees
				// executionComleate true and starts a new worker, or sets restart and is handled
				// here.
				synchronized (this) {
					if (restart && isStarted) {
						work = true;
						restart = false;
						executionComleate = false;
					} else {
						executionComleate = true;
						work = false;
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// Marks the worker finished so the next addTask can start a new one, and releases the
			// tasks collected in this pass.
			synchronized (this) {
				executionComleate = true;
				work = false;
				if (p != null) {
					for (Task d : p) {
						d.control.countDown();
					}
				}
			}
		}
	}

}
