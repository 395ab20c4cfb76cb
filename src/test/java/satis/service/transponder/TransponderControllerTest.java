/*
 * Checks how TransponderController builds the routes of a transponder. Tree 2 holds the
 * transponder and its three carriers. Tree 4 holds three routes, each containing one carrier, and
 * Route1 also holds a sender and a receiver modem. Carrier settings come from systemconf, while
 * the modem readings come from polling parameters together with the severity of any alarm on them.
 * The routes come back ordered by carrier frequency.
 */
package satis.service.transponder;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.server.ServerHelper;

/**
 * Transponder routes through the bean TransponderController. Tree 2: transponder Tr (logical 18700)
 * > carriers Car1 (1200.5 MHz), Car2 (950 MHz), Car3 (no frequency). Tree 4: Route1 (18710) >
 * Car1, Snd1, Rcv1; Route2 (18720) > Car2; Route3 (18730) > Car3.
 */
public class TransponderControllerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// The childRole of each tree 4 row repeats the child's model: 25 for a carrier, 4003 for
		// Snd1 and 4004 for Rcv1.
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (18201,'Tr',23,23),(18202,'Car1',25,25),(18203,'Car2',25,25),(18204,'Car3',25,25),"
						+ "(18210,'Route1',4002,4002),(18211,'Route2',4002,4002),(18212,'Route3',4002,4002),(18220,'Snd1',4003,4003),(18221,'Rcv1',4004,4004)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType,childRole) values (18700,18201,NULL,2,0),(18702,18202,18700,2,0),(18703,18203,18700,2,0),(18704,18204,18700,2,0),"
						+ "(18710,18210,NULL,4,0),(18711,18202,18710,4,25),(18712,18220,18710,4,4003),(18713,18221,18710,4,4004),"
						+ "(18720,18211,NULL,4,0),(18721,18203,18720,4,25),(18730,18212,NULL,4,0),(18731,18204,18730,4,25)",
				"insert ignore into systemconf(id,name,value,dimension) values (18202,'rxfrequency','1200.5','MHz'),(18202,'rxrate','512',NULL),(18202,'modtype','1',NULL),(18202,'coding','0',NULL),"
						+ "(18203,'rxfrequency','950','MHz'),(18204,'rxrate','64',NULL)",
				"insert ignore into pollingparam(nodeID,parentID,name,type,lastPoll,active) values (18240,18221,'EbNo',5,'7.5',1),(18241,18220,'TxPower',5,'-10',1),(18242,18220,'RemoteEbNo',5,'6.1',1)",
				"insert ignore into alarms(nodeID,status,paramID,severity,isAlarm) values (18221,-999,18240,4,1)");
		VirtualStorageProxy storage = ServerHelper.getVirtualStorage();
		// Loads each route root and the transponder into the virtual storage.
		for (long root : new long[] { 18210, 18211, 18212, 18201 })
			storage.updateVirtualObject(root, 1);
	}

	@Test
	public void listsTheRoutesOfATransponderByFrequency() throws Exception {
		TestServer.loginRoot();
		List<RouteInfoObject> routes = ((TransponderController) new InitialContext().lookup("TransponderControllerRemote")).getTransponderRoutes(18201L);
		// A route with no frequency comes first, then 950 MHz, then 1200.5 MHz: Route3, Route2,
		// Route1.
		assertEquals(3, routes.size());
		assertEquals("Route3", routes.get(0).getRoute().getName());
		assertEquals("64", routes.get(0).getRxrate().value);
		assertEquals("Route2", routes.get(1).getRoute().getName());
		RouteInfoObject r = routes.get(2);
		assertEquals("Route1", r.getRoute().getName());
		// The stored modtype 1 and coding 0 come back as the names QPSK and Viterbi, and the
		// frequency keeps its MHz dimension.
		assertEquals("1200.5 MHz 512 QPSK Viterbi", r.getRxfrequency().value + " " + r.getRxfrequency().dimention + " "
				+ r.getRxrate().value + " " + r.getModtype().value + " " + r.getCoding().value);
		assertEquals(Long.valueOf(18220), r.getSndModem());
		assertEquals(Long.valueOf(18221), r.getRecModem());
		assertEquals("7.5", r.getEbNo().value);
		assertEquals(4, r.getEbNo().severity);
		assertEquals("-10 -1 6.1", r.getTxPwr().value + " " + r.getTxPwr().severity + " " + r.getRemoteEbNo().value);
	}
}
