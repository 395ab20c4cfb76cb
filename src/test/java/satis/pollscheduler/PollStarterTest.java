/*
 * Checks the poll scheduler and the PollStarter MBean against three controller rows. 14001 and
 * 14004 point at a port nobody listens on, and 14002 points at a local controller that answers
 * polls. awaitPolled repeats a SQL query and, meanwhile, interrupts threads sleeping inside
 * PollScheduler.run, so polling rounds come quickly. invoke calls the MBean through JMX, deriving
 * the signature from the argument types. The first test moves 14001 from a refused port to the
 * answering controller and follows its no-response alarm. The second test updates a reachable
 * controller and an unreachable one, and reads and clears the retry schedule.
 */
package satis.pollscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Map;

import javax.management.ObjectName;

import org.jboss.TestServer;
import org.jboss.device.ControllerStandIn;
import org.jboss.mx.util.MBeanServerLocator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PollStarter service on the controllers 14001 (at a port nobody listens on, 2 attempts),
 * 14002 (at the controller stand-in, with the poll parameter 14003) and 14004 (nobody listens).
 */
public class PollStarterTest {

	/**
	 * Serves HTTP on a port it picks itself and answers poll requests with pollAnswer.
	 */
	static ControllerStandIn controller;
	/**
	 * A port that was free a moment ago and has no listener, so connections to it are refused.
	 */
	static int closedPort;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		controller = new ControllerStandIn(0);
		// Port 0 lets the system choose a free port. The socket closes at the end of the block,
		// leaving nothing listening there.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (14001,'Silent',2,2),(14002,'Answering',2,2),(14004,'Broken',2,2)",
				"insert ignore into systemconf(id,name,value) values (14001,'Address','127.0.0.1'),(14001,'Attempts','2'),(14002,'Address','127.0.0.1'),(14004,'Address','127.0.0.1')",
				"insert ignore into pollingparam(nodeID,parentID,name,type) values (14003,14002,'Temperature',5)",
				"insert ignore into states(node,type,status,severity,category,message,isAlarm) values (14001,2,-1,4,'CONNECTION','No response',1),(14002,2,-1,4,'CONNECTION','No response',1)");
		// The ports are known only at run time, so they go in as parameters: the refused port for
		// 14001 and 14004, and the controller's port for 14002.
		TestServer.update("insert ignore into systemconf(id,name,value) values (14001,'HTTPPort',?),(14002,'HTTPPort',?),(14004,'HTTPPort',?)",
				closedPort, controller.getPort(), closedPort);
		// Reports node 14003 with value 41, which the first test later expects in
		// pollingparam.lastPoll.
		controller.pollAnswer = "<root><poll node=\"14003\" status=\"0\" value=\"41\"/></root>";
	}

	/** Invokes the operation of PollStarter with Long and boolean arguments. */
	static Object invoke(String operation, Object... args) throws Exception {
		String[] types = new String[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i] instanceof Long ? "java.lang.Long" : "boolean";
		return MBeanServerLocator.locateJBoss().invoke(new ObjectName("satis.poll:service=PollStarter"), operation, args, types);
	}

	/**
	 * Waits a few seconds for the query to answer the value, waking the poll scheduler from its
	 * sleep between two pollers meanwhile (its own "Someone woke me up!" path), so polling rounds
	 * follow each other at once.
	 */
	static void awaitPolled(String expected, String sql) throws Exception {
		String value = null;
		// Up to 100 rounds of 100 ms, about 10 s. value keeps the last result, so a failed
		// assertion shows what the query last returned.
		for (int i = 0; i < 100 && !expected.equals(value = TestServer.query(sql)); i++) {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] st = e.getValue();
				int f = 0;
				// Skips the top frames that belong to java.lang.Thread itself, such as sleep, to
				// reach the first frame of the thread's own code.
				while (f < st.length && st[f].getClassName().equals("java.lang.Thread"))
					f++;
				// f > 0 means the thread is inside a Thread method, such as sleep, directly below
				// PollScheduler.run. Only such threads are interrupted, so a poll in progress is
				// left alone.
				if (f > 0 && f < st.length && st[f].getClassName().equals(PollScheduler.class.getName()) && st[f].getMethodName().equals("run"))
					e.getKey().interrupt();
			}
			Thread.sleep(100);
		}
		assertEquals(sql, expected, value);
	}

	@Test
	public void pollsMarkTheSilentControllerUntilItAnswers() throws Exception {
		// While every connection to 14001 is refused, its no-response alarm row has timeDown 0.
		awaitPolled("0", "select timeDown from alarms where nodeID=14001 and status=-1 and paramID=-1");
		awaitPolled("41", "select lastPoll from pollingparam where nodeID=14003");
		// 14002 answers every poll, so no alarm with a timeDown is written for it.
		assertNull(TestServer.query("select timeDown from alarms where nodeID=14002"));
		String steps = (String) invoke("showPollerSteps", false);
		assertTrue(steps, steps.contains("Poller 14001 (127.0.0.1:" + closedPort + ")  \"silent\" is active !!! "));
		assertTrue(steps, steps.contains("no-response state reported"));
		String errors = (String) invoke("showPollerErrors", 14001L);
		// Attempts '2' in systemconf gives two tries per round, and the error list names the
		// second one "try 2 of 2".
		assertTrue(errors, errors.contains("try 2 of 2: java.net.ConnectException"));

		// Pointing 14001 at the answering controller makes the next round reach it, so its alarm
		// gets a timeDown above 0.
		TestServer.update("update systemconf set value=? where id=14001 and name='HTTPPort'", controller.getPort());
		awaitPolled("1", "select timeDown>0 from alarms where nodeID=14001 and status=-1 and paramID=-1");
		assertTrue((String) invoke("showPollerSteps", true), ((String) invoke("showPollerSteps", true)).contains("no-response state cleared"));
	}

	/** Waits a few seconds for the query to count a row. */
	static void awaitRow(String sql) throws Exception {
		// The count query answers "0" until the event row appears. It is retried up to 100 times
		// at 100 ms.
		for (int i = 0; i < 100 && "0".equals(TestServer.query(sql)); i++)
			Thread.sleep(100);
		assertEquals(sql, "1", TestServer.query(sql));
	}

	@Test
	public void updatesControllersAndRetriesTheFailedOnes() throws Exception {
		// updateController pings the controller before it posts, so the loopback ping must succeed
		// first.
		assertTrue("the ping before the post", UpdateThread.doPing("127.0.0.1", 1));
		invoke("updateController", 14002L, true);
		awaitRow("select count(*) from events where nodeID=14002 and message='Controller configuration updated'");

		invoke("updateController", 14004L, true);
		awaitRow("select count(*) from events where nodeID=14004 and message='Controller configuration update failed'");
		String schedule = (String) invoke("showUpdateSchedule");
		// (?s) lets .* cross line breaks. The bad entry line holds a time, the id, address:port
		// and the name in lower case, separated by tabs.
		assertTrue(schedule, schedule.matches("(?s)Bad controllers in schdule:\n[-0-9: ]+\t14004\t127.0.0.1:" + closedPort + "\tbroken\n\nGood.*"));

		// stopUpdating takes 14004 out of the retry schedule, so the schedule no longer mentions
		// it.
		invoke("stopUpdating", 14004L);
		assertFalse(((String) invoke("showUpdateSchedule")).contains("14004"));
	}
}
