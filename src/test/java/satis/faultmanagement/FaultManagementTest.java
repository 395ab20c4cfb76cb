/*
 * Exercises fault handling end to end. Controllers post set, clear and poll reports to
 * FaultServlet, the FaultManagement MBean raises events and loads state definitions, and
 * ClientFaultAPI and ServerFaultAPI browse, filter, redefine and clear them. Class setup seeds
 * nodes, parameters and stored alarms and events, loads the states of types 2 and 5, and logs in
 * as root, in that order. The outcomes of servlet reports are polled with await instead of being
 * read once. Each test uses its own node ids, and ids narrows API results to one node.
 */
package satis.faultmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.jboss.mx.util.MBeanServerLocator;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.ClientFaultAPI;
import satis.clientfe.Event;
import satis.prefault.PreAlarmManeger;
import satis.server.ServerHelper;

/**
 * Fault management on controllers (model 2, whose states clientconf/Controller/events.xml and
 * clientconf/events.xml give) and poll parameters (type 5, states of clientconf/events.xml), both
 * loaded at the start of the class: 11001 (named for the local side of a channel) with the
 * parameter 11002; 11003 for cold start; 11004 for manual events; 11005 with stored alarms and
 * events; 11006 with the parameter 11007 for clearing; 11008 for elements that can't be read.
 */
public class FaultManagementTest {

	static final long C = 11001;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// t anchors every seeded time, and the alarm and event times are offsets back from it.
		long t = System.currentTimeMillis();
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (11001,'C11_Loc',2,2),(11003,'Cold',2,2),(11004,'Manual',2,2),(11005,'B11',2,2),(11006,'K11',2,2),(11008,'Bad',2,2)",
				"insert ignore into pollingparam(nodeID,parentID,name,alias,type) values (11002,11001,'Temperature','Temp',5),(11007,11006,'Temperature','Temp',5)");
		// Alarm 11050 (status 3) is open with timeDown 0. The status 2 row has timeDown 1, so
		// 11050 is the only open alarm of 11005.
		TestServer.update("insert ignore into alarms(nodeID,status,paramID,id,severity,isAlarm,time,timeUp,timeDown) values (11005,3,-1,11050,3,1,?,?,0),(11005,2,-1,11052,-1,1,0,0,1)",
				t - 1000, t - 1000);
		// Event times from t: 11050 raised at t − 1 s and still open; 11052 raised at t − 6 s and
		// down at t − 5 s; 11053 raised at t − 4 days and down at t − 3 days. The filter checks
		// rely on these gaps.
		TestServer.update("insert ignore into events(id,timeDown,nodeID,status,severity,isAlarm,time,timeUp) values (11050,0,11005,3,3,1,?,?),(11052,?,11005,2,1,1,?,?),(11053,?,11005,2,1,1,?,?)",
				t - 1000, t - 1000, t - 5000, t - 6000, t - 6000, t - 3 * DAY, t - 4 * DAY, t - 4 * DAY);
		ServerHelper.getVirtualStorage().updateVirtualObject(C, 1);
		// States are loaded here once for types 2 and 5, before the tests post reports. Each call
		// answers a confirmation string that must match exactly.
		assertEquals("Type 2 with name Controller: loaded", faultManagement("loadStates", 2));
		assertEquals("Type 5 with name Parameter: loaded", faultManagement("loadStates", 5));
		// The API beans are looked up after this login.
		TestServer.loginRoot();
	}

	/**
	 * This is a compile-time constant, so start above reads 86,400,000 even though the field is
	 * declared later.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	static Object faultManagement(String operation, Object... args) throws Exception {
		String[] types = { "int" };
		// Four arguments are typed as makeEvent's (Long, int, boolean, String). Any other count is
		// typed as a single int, as loadStates needs. newEvent has a different four-argument
		// signature, so it is invoked directly.
		if (args.length == 4)
			types = new String[] { "java.lang.Long", "int", "boolean", "java.lang.String" };
		return MBeanServerLocator.locateJBoss().invoke(new ObjectName("satis.fault:service=FaultManagement"), operation, args, types);
	}

	static ClientFaultAPI api() throws Exception {
		return (ClientFaultAPI) new InitialContext().lookup("ClientFaultAPIRemote");
	}

	/** Posts the form field xml to FaultServlet; answers the HTTP status. */
	static int post(String xml) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.HTTP + "/FaultServlet").openConnection();
		// Turning output on makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The XML travels URL-encoded as the single form field xml.
			out.write(("xml=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// Reading the status code completes the request. An error status such as 404 is returned,
		// not thrown.
		return c.getResponseCode();
	}

	/** Waits a few seconds for the query to answer the value. */
	static void await(String expected, String sql, Object... values) throws Exception {
		String value = null;
		// Up to 100 reads 100 ms apart, about 10 s in all. The last read stays in value, so a
		// timeout reports what the query last gave, with the SQL as the message.
		for (int i = 0; i < 100 && !expected.equals(value = TestServer.query(sql, values)); i++)
			Thread.sleep(100);
		assertEquals(sql, expected, value);
	}

	@Test
	public void controllerReportsEvents() throws Exception {
		long t = System.currentTimeMillis();
		// The root carries the time, the sender's ip and its useport. Status 1 on 11001 opens an
		// alarm.
		assertEquals(200, post("<root time=\"" + t + "\" ip=\"127.0.0.11\" useport=\"0\"><set node=\"11001\" status=\"1\"/></root>"));
		await("0", "select timeDown from alarms where nodeID=11001 and status=1 and paramID=-1");
		// The open alarm has timeDown 0, and the node's row takes severity 3 and status 1.
		await("3 1", "select concat(severity,' ',status) from objecttable where nodeID=11001");
		// The event row takes the root's time t as its timeUp.
		assertEquals("0", TestServer.query("select timeDown from events where nodeID=11001 and status=1 and timeUp=?", t));

		// Here the time sits on the clear element itself, and it becomes the alarm's timeDown, t +
		// 1000.
		assertEquals(200, post("<root ip=\"127.0.0.11\" useport=\"0\"><clear node=\"11001\" status=\"1\" time=\"" + (t + 1000) + "\"/></root>"));
		await(Long.toString(t + 1000), "select timeDown from alarms where nodeID=11001 and status=1 and paramID=-1");
		// With nothing open, the node falls back to severity -1 and status 0.
		await("-1 0", "select concat(severity,' ',status) from objecttable where nodeID=11001");

		// Truncated XML is answered with 404, not 200.
		assertEquals(404, post("<root><set"));
	}

	@Test
	public void anElementThatCantBeReadIsSkipped() throws Exception {
		long t = System.currentTimeMillis();
		// The first set has no status and the second has an unreadable time. The query below finds
		// an event for status 1 stamped with the root's time t.
		assertEquals(200, post("<root time=\"" + t + "\"><set node=\"11008\" value=\"5\"/><set node=\"11008\" status=\"1\" time=\"soon\"/></root>"));
		await("0", "select timeDown from events where nodeID=11008 and status=1 and timeUp=?", t);
	}

	@Test
	public void controllerReportsPollValues() throws Exception {
		long t = System.currentTimeMillis();
		// A poll report is stored three ways: in polldata at its time, as pollingparam's lastPoll
		// and time, and in lastpollbystatus under its status 2.
		assertEquals(200, post("<root><poll node=\"11002\" status=\"2\" value=\"42\" time=\"" + t + "\"/></root>"));
		await("42", "select value from polldata where id=11002 and time=?", t);
		await("42 " + t, "select concat(lastPoll,' ',time) from pollingparam where nodeID=11002");
		await("42", "select value from lastpollbystatus where id=11002 and status=2");
	}

	@Test
	public void coldStartClearsTheStatesNotReported() throws Exception {
		long t = System.currentTimeMillis();
		// An ordinary report first opens status -1 on 11003.
		assertEquals(200, post("<root time=\"" + t + "\"><set node=\"11003\" status=\"-1\"/></root>"));
		await("0", "select timeDown from alarms where nodeID=11003 and status=-1");
		// The cold start reports only status 1, one second later.
		assertEquals(200, post("<root time=\"" + (t + 1000) + "\" coldstart=\"yes\"><set node=\"11003\" status=\"1\"/></root>"));
		await("0", "select timeDown from alarms where nodeID=11003 and status=1");
		// The unreported -1 alarm is closed at the cold start's time t + 1000, and a status -4
		// alarm with severity -1 is recorded for the node.
		await(Long.toString(t + 1000), "select timeDown from alarms where nodeID=11003 and status=-1");
		await("-1", "select severity from alarms where nodeID=11003 and status=-4");
	}

	@Test
	public void manualEvents() throws Exception {
		// The arguments are node 11004, status -2, false and the message, which the helper types
		// as Long, int, boolean and String.
		faultManagement("makeEvent", 11004L, -2, false, "Cable cut");
		// The alarm's sender is 'Fault MBean', and it stays open with timeDown 0.
		assertEquals("Fault MBean Cable cut 0", TestServer.query("select concat(sender,' ',message,' ',timeDown) from alarms where nodeID=11004 and status=-2"));
		// The node takes severity 4 and status -2.
		assertEquals("4 -2", TestServer.query("select concat(severity,' ',status) from objecttable where nodeID=11004"));
		MBeanServerLocator.locateJBoss().invoke(new ObjectName("satis.fault:service=FaultManagement"), "newEvent", new Object[] { 11004L, -3, "tester", "Odd" },
				new String[] { "java.lang.Long", "int", "java.lang.String", "java.lang.String" });
		// newEvent's third argument becomes the event's sender and the fourth its message.
		assertEquals("tester Odd", TestServer.query("select concat(sender,' ',message) from events where nodeID=11004 and status=-3"));
	}

	@Test
	public void browseEventsAndAlarms() throws Exception {
		long t = System.currentTimeMillis();
		ClientFaultAPI api = api();
		List<Event> alarms = api.getAlarmsForNode(11005L);
		// Of the seeded alarms, only 11050 has timeDown 0, so one open alarm is returned.
		assertEquals(1, alarms.size());
		Event a = alarms.get(0);
		// The name B11 and model 2 are joined in from objecttable.
		assertEquals("11050 3 3 B11 2", a.getID() + " " + a.getSeverity() + " " + a.getStatus() + " " + a.getNodeName() + " " + a.getModel());
		assertEquals(1, ids(api.getAlarms(), 11005L).size());
		// Of this node's three events, 11053, raised four days back, is absent. 11050 and 11052
		// come in that order.
		assertEquals(Arrays.asList(11050L, 11052L), ids(api.getAllEvents(), 11005L));
		// Among this node's ids within the last 1000 events, the second one is 11052.
		assertEquals(Arrays.asList(11052L), ids(api.getLastEvents(1000), 11005L).subList(1, 2));
		// With a limit of 1, only the newest event, 11050, is returned.
		assertEquals(Arrays.asList(11050L), ids(api.getLastEventsForNode(1, 11005L), 11005L));

		List<Long> node = Arrays.asList(11005L);
		List<Integer> severity = Arrays.asList(1);
		// Severity 1 matches 11052 and 11053. 11050 has severity 3.
		assertEquals(Arrays.asList(11052L, 11053L), ids(api.getFilteredEvents(100, node, severity, null, null, null, false, 1, null), 11005L));
		// The sixth argument t − 2 days keeps 11053 (raised at t − 4 days) and drops 11052 (raised
		// at t − 6 s).
		assertEquals(Arrays.asList(11053L), ids(api.getFilteredEvents(100, node, severity, null, null, t - 2 * DAY, false, 1, null), 11005L));
		// With the seventh argument true and no severity filter, only 11050, the event with
		// timeDown 0, is listed.
		assertEquals(Arrays.asList(11050L), ids(api.getFilteredEvents(100, node, null, null, null, null, true, 1, null), 11005L));
		// Counting with no time bounds gives 1 for severity 1, although the list above held two.
		assertEquals(1, api.countFilteredEvents(node, severity, null, null, null, false));
		// A fourth argument of t − 5 days raises the count to 2 by taking in 11053 at t − 4 days.
		assertEquals(2, api.countFilteredEvents(node, severity, null, t - 5 * DAY, null, false));
	}

	/**
	 * Keeps the ids of one node's events in the given order, so other tests' rows don't change
	 * sizes or positions.
	 */
	static List<Long> ids(List<Event> events, Long nodeID) {
		List<Long> ids = new Vector<Long>();
		for (Event e : events)
			if (e.getNodeID().equals(nodeID))
				ids.add(e.getID());
		return ids;
	}

	@Test
	public void faultStateDefinitions() throws Exception {
		ClientFaultAPI api = api();
		// Type 18 has five state rows. Each renders as 11 columns, the second being the state
		// name.
		Vector<?> states = api.getStatesForType(18, null);
		assertEquals(5, states.size());
		assertEquals("[-4, No data, true, 1, STATE, No data from the object, false, false, null, null, false]", states.get(0).toString());
		assertEquals("Controller lost", ((Vector<?>) api.getStatesForType(2, null).get(3)).get(1));

		// A row for setStatesForType has ten values and no name column.
		Vector<Object> row = new Vector<Object>(Arrays.asList("-4", false, 2, "DATA", "Nothing", true, false, "T", 10, true));
		Vector<Object> table = new Vector<Object>();
		table.add(row);
		api.setStatesForType(table, 18, null);
		// After the set, the row for -4 keeps its name 'No data' and takes the nine other new
		// values.
		assertEquals("[-4, No data, false, 2, DATA, Nothing, true, false, T, 10, true]", api.getStatesForType(18, null).get(0).toString());

		// Node-level states are stored as passed, so the node's table shows the ten-value row
		// unchanged.
		api.setStatesForNode(table, 11001L, 2, null);
		assertEquals("[[-4, false, 2, DATA, Nothing, true, false, T, 10, true]]", api.getStatesForNode(11001L, null).toString());
	}

	@Test
	public void parameterNamesOfAType() throws Exception {
		// vName and vType are parallel lists: Temperature has type 5 and PollPeriod has type 83.
		Hashtable<?, ?> names = (Hashtable<?, ?>) api().getParamNames(2);
		assertEquals("[Temperature, PollPeriod]", names.get("vName").toString());
		assertEquals("[5, 83]", names.get("vType").toString());
	}

	@Test
	public void clearAlarms() throws Exception {
		// Opens statuses -1 to -4 on 11006, and -1 on its parameter 11007.
		for (int status : new int[] { -1, -2, -3, -4 })
			faultManagement("makeEvent", 11006L, status, false, "Raised");
		faultManagement("makeEvent", 11007L, -1, false, "Raised");
		Thread.sleep(10);
		ClientFaultAPI api = api();
		List<Event> open = api.getAlarmsForNode(11006L);
		// The node's five alarms include the parameter's, so the paramID check below tells the two
		// -1 alarms apart.
		assertEquals(5, open.size());
		for (Event e : open) {
			if (e.getStatus() == -1 && e.getParamID() == -1)
				api.clearAlarm(e);
			if (e.getStatus() == -2)
				api.clearAlarms(Arrays.asList(e));
		}
		// Status -3 is cleared by node and status with a message. The -2 alarm and the node's own
		// -1 alarm were cleared through the event forms above.
		api.clearAlarm(11006L, -3, "By hand");
		// Only -4 remains open among the node's own alarms.
		assertEquals("-4", TestServer.query("select group_concat(status separator ' ') from alarms where nodeID=11006 and paramID=-1 and timeDown=0"));

		ServerFaultAPILocal server = (ServerFaultAPILocal) new InitialContext().lookup("ServerFaultAPI");
		// Clearing everything on 11006 answers true and leaves no alarm, the parameter's included.
		assertTrue(server.clearAlarmsForNode(11006L));
		assertTrue(api.getAlarmsForNode(11006L).isEmpty());
		// A node with no alarms answers false.
		assertFalse(server.clearAlarmsForNode(11099L));
	}

	@Test
	public void snmpTrapTowardThisMachine() throws Exception {
		// The current target is saved here and restored in finally.
		String addresses = System.getProperty("satis.snmptrapaddres");
		// Port 11162 receives the trap, and receive gives up after 5 s.
		try (DatagramSocket receiver = new DatagramSocket(11162)) {
			receiver.setSoTimeout(5000);
			System.setProperty("satis.snmptrapaddres", "127.0.0.1:11162");
			// A GET with objectId, open, isLocTrap, trapText and trapStatus asks the servlet to
			// send a trap for 11001.
			HttpURLConnection c = (HttpURLConnection) new URL(TestServer.HTTP + "/FaultServlet?objectId=11001&open=yes&isLocTrap=yes&trapText=Overheat&trapStatus=10").openConnection();
			String answer = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			// The page names the local side, shows the status 10 and contains no exception text.
			assertTrue(answer, answer.contains("side=Local") && answer.contains("corrected status=10") && !answer.contains("Exception"));
			DatagramPacket trap = new DatagramPacket(new byte[2048], 2048);
			receiver.receive(trap);
			// ISO-8859-1 maps each byte to one char, so the datagram's bytes can be searched for
			// '11001: Overheat' whatever else they hold.
			assertTrue(new String(trap.getData(), 0, trap.getLength(), StandardCharsets.ISO_8859_1).contains("11001: Overheat"));
		} finally {
			System.setProperty("satis.snmptrapaddres", addresses);
		}
	}

	@Test
	public void loadStatistics() throws Exception {
		assertEquals(200, post("<root ip=\"127.0.0.12\" useport=\"7\"><set node=\"11004\" status=\"0\"/></root>"));
		MBeanServer server = MBeanServerLocator.locateJBoss();
		// Waits until the event is stored, so the statistics include this sender.
		await("1", "select count(*) from events where nodeID=11004 and status=0");
		String events = (String) server.invoke(new ObjectName("satis.fault:service=EventPoolManagement"), "showLoadStats", null, null);
		assertTrue(events, events.contains("<td>127.0.0.12:7&nbsp;") && events.contains("Total event count is "));
		// No exceptions are recorded for this sender.
		assertEquals(0, ((Vector<?>) server.invoke(new ObjectName("satis.fault:service=EventPoolManagement"), "getExceptions", new Object[] { "127.0.0.12:7" },
				new String[] { "java.lang.String" })).size());
		String pre = (String) server.invoke(new ObjectName("satis.fault:service=PreAlarmManeger"), "showLoadStats", null, null);
		// The pre-alarm manager reports that it is started and lists the same sender key.
		assertTrue(pre, pre.startsWith("isStarted=true<br/>") && pre.contains("127.0.0.12:7: stoped="));
	}

	/**
	 * The timeout fails the test instead of letting a blocked addEvents hang the run.
	 */
	@Test(timeout = 10000)
	public void eventsForAStoppedPreAlarmManagerAreRefused() throws Exception {
		PreEvent event = new PreEvent(11004L, 0, System.currentTimeMillis(), "127.0.0.12", "Manual", false, false, null, null, null);
		// A freshly constructed PreAlarmManeger, with no start called on it here, refuses the
		// batch with false.
		assertFalse(new PreAlarmManeger().addEvents("127.0.0.12", 7, new Vector<PreEvent>(Arrays.asList(event))));
	}
}
