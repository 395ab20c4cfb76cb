package satis.faultmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.management.ObjectName;

import org.jboss.TestServer;
import org.jboss.mx.util.MBeanServerLocator;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.server.ServerHelper;

/**
 * Fault management on the controller 11001 (model 2, named for the local side of a channel) and
 * its poll parameter 11002, whose states (clientconf/Controller/events.xml, then
 * clientconf/events.xml) are loaded at the start of the class.
 */
public class FaultManagementTest {

	static final long C = 11001, P = 11002;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (11001,'C11_Loc',2,2)",
				"insert ignore into pollingparam(nodeID,parentID,name,alias,type) values (11002,11001,'Temperature','Temp',5)");
		ServerHelper.getVirtualStorage().updateVirtualObject(C, 1);
		assertEquals("Type 2 with name Controller: loaded", MBeanServerLocator.locateJBoss().invoke(new ObjectName("satis.fault:service=FaultManagement"),
				"loadStates", new Object[] { 2 }, new String[] { "int" }));
		TestServer.loginRoot();
	}

	/** Posts the form field xml to FaultServlet; answers the HTTP status. */
	static int post(String xml) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.HTTP + "/FaultServlet").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("xml=" + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		return c.getResponseCode();
	}

	/** Waits a few seconds for the query to answer the value. */
	static void await(String expected, String sql) throws Exception {
		String value = null;
		for (int i = 0; i < 100 && !expected.equals(value = TestServer.query(sql)); i++)
			Thread.sleep(100);
		assertEquals(sql, expected, value);
	}

	@Test
	public void controllerReportsEvents() throws Exception {
		long t = System.currentTimeMillis();
		assertEquals(200, post("<root time=\"" + t + "\" ip=\"127.0.0.11\" useport=\"0\"><set node=\"11001\" status=\"1\"/></root>"));
		await("0", "select timeDown from alarms where nodeID=11001 and status=1 and paramID=-1");
		await("3 1", "select concat(severity,' ',status) from objecttable where nodeID=11001");
		assertEquals("0", TestServer.query("select timeDown from events where nodeID=11001 and status=1 and timeUp=" + t));

		assertEquals(200, post("<root ip=\"127.0.0.11\" useport=\"0\"><clear node=\"11001\" status=\"1\" time=\"" + (t + 1000) + "\"/></root>"));
		await(Long.toString(t + 1000), "select timeDown from alarms where nodeID=11001 and status=1 and paramID=-1");
		await("-1 0", "select concat(severity,' ',status) from objecttable where nodeID=11001");

		assertEquals(404, post("<root><set"));
	}

	@Test
	public void controllerReportsPollValues() throws Exception {
		long t = System.currentTimeMillis();
		assertEquals(200, post("<root><poll node=\"11002\" status=\"2\" value=\"42\" time=\"" + t + "\"/></root>"));
		await("42", "select value from polldata where id=11002 and time=" + t);
		await("42 " + t, "select concat(lastPoll,' ',time) from pollingparam where nodeID=11002");
		await("42", "select value from lastpollbystatus where id=11002 and status=2");
	}
}
