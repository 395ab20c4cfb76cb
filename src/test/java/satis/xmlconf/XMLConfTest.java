package satis.xmlconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;

import javax.naming.InitialContext;

import org.jboss.Main;
import org.jboss.TestServer;
import org.jboss.device.ControllerStandIn;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.LogicalTree;
import satis.clientfe.PoolBeanFE;

/**
 * The object configuration beans on a net 7200 holding the controller 7201 (model 2), the modems
 * 7202 and 7203 (model 18) and the send modem 7204, whose model has only a MIB.
 */
public class XMLConfTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// 7203 and 7204 get no logicalnodes rows. The Gone rows are not in the templates, so
		// getConf is expected to remove them.
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (7200,'Net',1,1),(7201,'C',2,2),(7202,'M1',18,18),(7203,'M2',18,18),(7204,'S',4003,4003)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (7200,7200,NULL,1),(7201,7201,7200,1),(7202,7202,7201,1)",
				"insert ignore into pollingparam(nodeID,parentID,name,type) values (7209,7201,'Gone',5)",
				"insert ignore into deviceconf(id,name,value) values (7202,'Gone','x')");
		TestServer.loginRoot();
	}

	/**
	 * Each call does a fresh JNDI lookup.
	 */
	static XMLSystemConf systemConf() throws Exception {
		return (XMLSystemConf) new InitialContext().lookup("XMLSystemConf");
	}

	static XMLConfClient client() throws Exception {
		return (XMLConfClient) new InitialContext().lookup("XMLConfClientRemote");
	}

	@Test
	public void systemConfFollowsTheTemplate() throws Exception {
		// Besides returning Datas, getConf writes template defaults: Active 0, HTTPPort 80, a
		// Temperature poll with Max 60, and PollPeriod 30. It also deletes poll 7209.
		Datas conf = systemConf().getConf(7201L);
		assertEquals("0", TestServer.query("select value from systemconf where id=7201 and name='Active'"));
		assertEquals("80", TestServer.query("select value from systemconf where id=7201 and name='HTTPPort'"));
		String poll = TestServer.query("select nodeID from pollingparam where parentID=7201 and name='Temperature' and type=5");
		// The nodeID found above binds the placeholder, linking the poll to its pollconf rows.
		assertEquals("60", TestServer.query("select value from pollconf where id=? and name='Max'", poll));
		assertEquals("30", TestServer.query("select p.value from pollconf p,pollingparam pp where p.id=pp.nodeID and pp.parentID=7201 and pp.name='PollPeriod' and p.name='value'"));
		assertNull(TestServer.query("select name from pollingparam where nodeID=7209"));
		assertEquals("[PollPeriod]", ((PoolBeanFE) new InitialContext().lookup("PoolBeanFE")).getConfPollName(7201L).get("name").toString());

		// The value is changed in the returned Datas, and the whole object is passed back to
		// updateData.
		conf.findSystemParameter("Interval").setValue("30");
		systemConf().updateData(7201L, conf);
		assertEquals("30", TestServer.query("select value from systemconf where id=7201 and name='Interval'"));
		// The history row must record root, the logged-in user, as the one who changed it.
		assertEquals("root", TestServer.query("select whochange from confhistory where objectID=7201 and name='Interval' and type=1 and value='30'"));

		assertEquals("HTTPPort", systemConf().getDefault(2).findSystemParameter("HTTPPort").getName());
	}

	@Test
	public void pollConfigIsSavedAndSentToTheController() throws Exception {
		// Built with 0; the port it reports is written into HTTPPort below. The finally block
		// stops it even when an assertion fails.
		ControllerStandIn controller = new ControllerStandIn(0);
		try {
			// getConf runs first so the template rows exist. The updates below only change
			// existing rows.
			systemConf().getConf(7201L);
			TestServer.exec("update systemconf set value='127.0.0.1' where id=7201 and name='Address'",
					"update pollingparam set lastPoll='45' where parentID=7201 and name='PollPeriod'");
			TestServer.update("update systemconf set value=? where id=7201 and name='HTTPPort'", controller.getPort());
			assertEquals(0, systemConf().savePollConfigAsDefault(7201L));
			assertEquals("45", TestServer.query("select p.value from pollconf p,pollingparam pp where p.id=pp.nodeID and pp.parentID=7201 and pp.name='PollPeriod' and p.name='value'"));
			assertTrue(controller.updates.get(0), controller.updates.get(0).contains("<col name=\"Value\">45</col>"));
		} finally {
			controller.stop();
		}
	}

	@Test
	public void deviceConfFollowsTheDeviceTemplate() throws Exception {
		// Version is expected first. Mode gets its default 1, and Gone is removed.
		Datas conf = client().getConf(7202L, "");
		assertEquals("Version", ((Parameter) conf.getParameters().get(0)).getName());
		assertEquals("1", TestServer.query("select value from deviceconf where id=7202 and name='Mode'"));
		assertNull(TestServer.query("select value from deviceconf where id=7202 and name='Gone'"));

		// insertDefault writes template rows for 7203 without a getConf. updateData then takes
		// only a name-to-value table.
		client().insertDefault(7203L);
		assertEquals("1.0", TestServer.query("select value from deviceconf where id=7203 and name='Version'"));
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("Mode", "0");
		client().updateData(7203L, values);
		assertEquals("0", TestServer.query("select value from deviceconf where id=7203 and name='Mode'"));
		assertEquals("root", TestServer.query("select whochange from confhistory where objectID=7203 and name='Mode' and value='0'"));
	}

	@Test
	public void aModelWithOnlyAMibIsConverted() throws Exception {
		// Deletes any converted xml under the server home so getConf must convert the MIB again.
		// The delete result is ignored when the file is absent.
		new File(Main.getServerHome(), "clientconf/SendModem/device.xml").delete();
		Datas conf = client().getConf(7204L, "");
		// Parameter names are OIDs, and the nine deviceconf rows match the nine MIB parameters.
		assertEquals(".1.3.6.1.4.1.99999.1.1.0", ((Parameter) conf.getParameters().get(0)).getName());
		assertEquals("9", TestServer.query("select count(*) from deviceconf where id=7204"));
	}

	@Test
	public void controllerConfAndStoredSchemas() throws Exception {
		// The conf must list the controller and its child 7202 as NodeID columns. It is printed on
		// failure.
		String conf = ((XMLControllerConf) new InitialContext().lookup("XMLControllerConf")).getConf(7201L);
		assertTrue(conf, conf.contains("<column name=\"NodeID\">7202</column>"));
		assertTrue(conf, conf.contains("<column name=\"NodeID\">7201</column>"));

		storeSchema(7201L, "xml", "controller-schemas", "<schema/>");
		assertEquals("<schema/>", ((XMLControllerConf) new InitialContext().lookup("XMLControllerConf")).getControllerSchema(7201L, "xml", "controller-schemas"));
	}

	/**
	 * Saves a controller schema through LogicalTree as the clients do: a deflated, serialized map
	 * holding "xml".
	 */
	public static void storeSchema(Long id, String name, String type, String xml) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("xml", xml);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the object stream closes the deflater stream and finishes compression.
		// toByteArray is read only after that, since earlier bytes would be incomplete.
		try (ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes))) {
			out.writeObject(map);
		}
		// Logs in again so the save runs as root, whatever the caller's session.
		TestServer.loginRoot();
		((LogicalTree) new InitialContext().lookup("LogicalTreeBeanRemote")).saveDocumentForObject(id, name, type, "schema", bytes.toByteArray());
	}
}
