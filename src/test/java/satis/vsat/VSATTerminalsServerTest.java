/*
 * Seeds two hubs, two GCUs and four terminals. GCU addresses go in systemconf and each terminal's
 * GCUId goes in a poll row. Both hubs are loaded into virtual storage and the session logs in as
 * root. The tests ask the bean which terminals belong to a GCU, which GCU serves a terminal, and
 * how a hub's terminals pair with its GCUs. A terminal matches a GCU whose address equals its
 * GCUId. As T4 shows, a G1 under Hub2 finds no GCU.
 */
package satis.vsat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.server.ServerHelper;

/**
 * VSAT terminals through the bean VSATTerminalsServer; logical ids differ from object ids. Hub
 * (object 18300, logical 18800) > GCU1 (18301, Address G1), GCU2 (18302, G2), terminals T1 (18303)
 * and T2 (18304) on G1, T3 (18305) on G9. Hub2 (18310) > T4 (18311) on G1.
 */
public class VSATTerminalsServerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (18300,'Hub',1,1),(18301,'GCU1',1031,1031),(18302,'GCU2',1031,1031),"
						+ "(18303,'T1',1032,1032),(18304,'T2',1032,1032),(18305,'T3',1032,1032),(18310,'Hub2',1,1),(18311,'T4',1032,1032)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (18800,18300,NULL,1),(18801,18301,18800,1),(18802,18302,18800,1),"
						+ "(18803,18303,18800,1),(18804,18304,18800,1),(18805,18305,18800,1),(18810,18310,NULL,1),(18811,18311,18810,1)",
				"insert ignore into systemconf(id,name,value) values (18301,'Address','G1'),(18302,'Address','G2')",
				"insert ignore into pollingparam(nodeID,parentID,name,type,lastPoll,time) values (18350,18303,'GCUId',5,'G1',0),(18351,18303,'Rx',5,'-60',1000),"
						+ "(18352,18304,'GCUId',5,'G1',0),(18353,18305,'GCUId',5,'G9',0),(18354,18311,'GCUId',5,'G1',0)");
		VirtualStorageProxy storage = ServerHelper.getVirtualStorage();
		storage.updateVirtualObject(18300L, 1);
		storage.updateVirtualObject(18310L, 1);
		TestServer.loginRoot();
	}

	/**
	 * This uses the remote JNDI name; the pairing test looks the bean up under
	 * "VSATTerminalsServer".
	 */
	static VSATTerminalsServer server() throws Exception {
		return (VSATTerminalsServer) new InitialContext().lookup("VSATTerminalsServerRemote");
	}

	@Test
	public void listsTheTerminalsOfAGCU() throws Exception {
		// Takes the GCU's object id. The list holds T1 then T2. The Rx poll row supplies T1's
		// value "-60" and time 1000.
		List<VSATTerminal> terminals = server().getTerminals(18301L);
		assertEquals(2, terminals.size());
		VSATTerminal t1 = terminals.get(0);
		assertEquals(Long.valueOf(18303), t1.getId());
		assertEquals("-60", t1.getValues().get("Rx"));
		assertEquals(1000, t1.getTime());
		assertEquals(Long.valueOf(18304), terminals.get(1).getId());
	}

	@Test
	public void findsTheGCUOfATerminal() throws Exception {
		assertEquals(Long.valueOf(18301), server().findGCUForTerminal(18303L));
		// T3 names G9, which no GCU address holds, so the result is null.
		assertNull(server().findGCUForTerminal(18305L));
		assertNull(server().findGCUForTerminal(18311L));
	}

	@Test
	public void pairsTheTerminalsOfAHubWithTheirGCUs() throws Exception {
		List<String> view = new ArrayList<String>();
		// The hub is given by logical id 18800, not by object id 18300.
		for (VSATTerminalInstance i : ((VSATTerminalsServer) new InitialContext().lookup("VSATTerminalsServer")).getViewForHub(18800L))
			view.add((i.getTerminal() == null ? "-" : i.getTerminal().getID()) + "/" + (i.getGcu() == null ? "-" : i.getGcu().getID()) + i.getParams());
		// The ids shown are logical ids. T1 and T2 pair with GCU1, and only T1 has params. T3 has
		// no GCU, and GCU2 with no terminal comes last.
		assertEquals("[18803/18801{Rx=-60, Time=1000}, 18804/18801{}, 18805/-{}, -/18802{}]", view.toString());
	}
}
