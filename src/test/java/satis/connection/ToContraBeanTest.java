package satis.connection;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.jboss.device.ControllerStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ToContra as its callers reach it. Rows: controller 15001 (Address/HTTPPort: the controller
 * stand-in) with the device 15002 below it (Address/TCPPort) in the system tree.
 */
public class ToContraBeanTest {

	static ControllerStandIn controller;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		controller = new ControllerStandIn(0);
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (15001,'C15001',2,2),(15002,'D15002',18,18)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (15001,15001,NULL,1),(15002,15002,15001,1)",
				"insert ignore into systemconf(id,name,value) values (15001,'Address','127.0.0.1'),(15002,'Address','127.0.0.1'),(15002,'TCPPort','2323')");
		// update binds the port as a parameter because it is only known at run time.
		TestServer.update("insert ignore into systemconf(id,name,value) values (15001,'HTTPPort',?)", controller.getPort());
	}

	@AfterClass
	public static void stop() {
		controller.stop();
	}

	@Test
	public void terminalAndParametersOfADevice() throws Exception {
		ToContra contra = (ToContra) new InitialContext().lookup("ToContra");
		// getTerminal answers the device's own systemconf rows keyed by name, here Address and
		// TCPPort.
		Hashtable<?, ?> terminal = contra.getTerminal(15002L);
		assertEquals("127.0.0.1", terminal.get("Address"));
		assertEquals("2323", terminal.get("TCPPort"));

		controller.values.put("15002.EbNo", "7.5");
		ToContraLocal local = (ToContraLocal) new InitialContext().lookup("ToContraLocal");
		// The read goes through the local interface and answers one nested table per requested
		// name, each holding a status and a value.
		Hashtable<?, ?> read = local.sendGetByVector(15002L, new Vector<String>(Arrays.asList("EbNo")));
		assertEquals("0", ((Hashtable<?, ?>) read.get("EbNo")).get("status"));
		assertEquals("7.5", ((Hashtable<?, ?>) read.get("EbNo")).get("value"));

		// A set takes an XML table of rows with Name, NodeID and Value columns, and answers in the
		// same per-name shape as a read.
		Hashtable<?, ?> set = contra.sendSet(15002L, new StringBuffer(
				"<data><row><col name=\"Name\">EbNo</col><col name=\"NodeID\">15002</col><col name=\"Value\">9.25</col></row></data>"));
		assertEquals("9.25", ((Hashtable<?, ?>) set.get("EbNo")).get("value"));
		assertEquals("9.25", controller.values.get("15002.EbNo"));
	}
}
