/*
 * Checks that ChannelTreeView resolves a route into its channel, code, stations, sites,
 * transponder and satellite by following the same objects across several trees. The setup writes
 * objects and logical nodes straight into the database. It then refreshes the virtual storage from
 * the three tree roots so the bean sees them. The send and receive modems appear in two trees
 * under different logical ids.
 */
package satis.clientfe.server;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.ChannelTreeView;
import satis.clientfe.RouteInstance;
import satis.server.ServerHelper;

/**
 * A channel 10100 ("K12 - North") holding the route 10101 with its send modem 10102, receive
 * modem 10103 and carrier 10104 (tree 4); the modems sit in the station 10106 of the site 10105
 * (tree 3), the carrier in the transponder 10108 of the satellite 10107 (tree 2).
 */
public class ChannelTreeViewTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Logical ids differ from node ids where an object appears in more than one tree: node
		// 10102 is logical 10110 in tree 4 and 10113 in tree 3.
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (10100,'K12',1026,1026),(10101,'R',4002,4002),(10102,'SM',4003,4003),(10103,'RM',4004,4004),"
						+ "(10104,'Car',25,25),(10105,'Site',4007,4007),(10106,'St',4006,4006),(10107,'Sat',22,22),(10108,'Tr',23,23)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType,childRole) values (10100,10100,NULL,4,0),(10101,10101,10100,4,4002),(10110,10102,10101,4,4003),(10111,10103,10101,4,4004),"
						+ "(10112,10104,10101,4,25),(10105,10105,NULL,3,0),(10106,10106,10105,3,0),(10113,10102,10106,3,0),(10114,10103,10106,3,0),"
						+ "(10107,10107,NULL,2,0),(10108,10108,10107,2,0),(10104,10104,10108,2,0)",
				"insert ignore into systemconf(id,name,value) values (10100,'id','K12 - North')");
		// Only the three roots are refreshed; the assertions rely on that being enough for the
		// bean to see their descendants.
		for (long id : new long[] { 10100, 10105, 10107 })
			ServerHelper.getVirtualStorage().updateVirtualObject(id, 1);
		TestServer.loginRoot();
	}

	@Test
	public void routesWithTheirChannelModemsStationsAndSatellite() throws Exception {
		List<RouteInstance> routes = ((ChannelTreeView) new InitialContext().lookup("ChannelTreeView")).getRoutes(10100L);
		assertEquals(1, routes.size());
		RouteInstance r = routes.get(0);
		assertEquals(Long.valueOf(10101), r.getRoute().getID());
		assertEquals(Long.valueOf(10100), r.getChannel().getID());
		// The channel code is the object name K12, not the 'id' configuration value written above.
		assertEquals("K12", r.getChannelCode());
		// Both modems sit in the same station, so station and site 1 and 2 coincide.
		assertEquals(Long.valueOf(10106), r.getStation1().getID());
		assertEquals(Long.valueOf(10106), r.getStation2().getID());
		assertEquals(Long.valueOf(10105), r.getSite1().getID());
		assertEquals(Long.valueOf(10105), r.getSite2().getID());
		assertEquals(Long.valueOf(10108), r.getTransponder().getID());
		assertEquals(Long.valueOf(10107), r.getSatellite().getID());
	}
}
