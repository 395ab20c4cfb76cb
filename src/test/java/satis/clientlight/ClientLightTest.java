/*
 * Seeds two controllers, two poll parameters under 7301 and one alarm, then checks the light
 * client from outside: the MnemoServlet over HTTP answering a stored schema by id, and the
 * DataFERemote bean resolving parameter keys to node ids and returning poll values. The seeding
 * runs once, before either test. get builds each request on TestServer.HTTP and joins the content
 * type and the body with one space, and the first test compares that joined string.
 */
package satis.clientlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.xmlconf.XMLConfTest;

/**
 * MnemoServlet and DataFE on the controllers 7301 and 7302, both at this machine's address.
 */
public class ClientLightTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// insert ignore skips rows whose keys already exist, so a rerun against the same database
		// does not fail. The alarm row ties severity 4 to parameter 7311 through paramID.
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type,active) values (7301,'C1',2,2,0),(7302,'C2',2,2,0)",
				"insert ignore into systemconf(id,name,value) values (7301,'Address','127.0.0.1'),(7302,'Address','127.0.0.1')",
				"insert ignore into pollingparam(nodeID,parentID,name,type,lastPoll,time,status,dimension) values (7310,7301,'EbNo',5,'7.5',100,0,'dB'),(7311,7301,'Temp',5,'40',250,0,'C')",
				"insert ignore into alarms(nodeID,status,paramID,severity,isAlarm) values (7301,-999,7311,4,1)");
	}

	static String get(String query) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(TestServer.HTTP + "/MnemoServlet" + query).openConnection();
		try (InputStream in = http.getInputStream()) {
			// The body is decoded as UTF-8 whatever charset the header names. A 4xx or 5xx status
			// makes getInputStream throw, which fails the test.
			return http.getContentType() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void controllersFetchTheirSchema() throws Exception {
		// The schema is stored first, because the servlet is asked for id 7301 right after.
		XMLConfTest.storeSchema(7301L, "xml", "controller-schemas", "<schema id=\"7301\"/>");
		// Removing the space before charset and lowercasing make the check independent of how the
		// container spells the type, e.g. 'text/xml; charset=UTF-8' becomes
		// 'text/xml;charset=utf-8'.
		assertEquals("text/xml;charset=utf-8 <schema id=\"7301\"/>", get("?id=7301").replace(" charset", "charset").toLowerCase());
		// Without an id the servlet answers a help text instead of a schema.
		assertTrue(get("").contains("What do you need?"));
	}

	@Test
	public void pollValuesByParameterKey() throws Exception {
		DataFE data = (DataFE) new InitialContext().lookup("DataFERemote");
		// A key is the controller id, a dot and the parameter name. A name with no row resolves to
		// 0 instead of failing.
		long[] ids = data.getNodeIDs(new String[] { "7301.Temp", "7301.Missing" });
		assertArrayEquals(new long[] { 7311, 0 }, ids);
		// Seven parallel arrays come back, all indexed alike: the parameters in ascending id order
		// (7310, 7311), then the controller 7301, whose value and dimension slots are null.
		Vector<?> values = data.getPollValues(new long[] { 7311, 7310 }, new long[] { 7301 });
		assertEquals(7, values.size());
		assertArrayEquals(new long[] { 7310, 7311, 7301 }, (long[]) values.get(0));
		assertArrayEquals(new long[] { 250, 250, 250 }, (long[]) values.get(1));
		assertArrayEquals(new String[] { "7.5", "40", null }, (String[]) values.get(2));
		// Index 4 carries 4 for 7311, the severity of the alarm row whose paramID is 7311, and 0
		// for ids that no alarm row names.
		assertArrayEquals(new int[] { 0, 4, 0 }, (int[]) values.get(4));
		assertArrayEquals(new String[] { "dB", "C", null }, (String[]) values.get(6));
	}
}
