/*
 * Reads the map layer through the ServerObjectLayer bean. setup builds one tree with two sites
 * that carry coordinates in systemconf and a group with a role on one site. Each ObjectFeature
 * gives a site's position in decimal degrees and its child severity. root gets both sites, and the
 * group user gets only the site of its roles.
 */
package satis.server.geomap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import javax.naming.InitialContext;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.server.ServerHelper;

/**
 * The map layer through the bean ServerObjectLayer. Tree 3: GeoRoot (logical 18600) > GeoSiteA
 * (18601, child severity 3, 30° 15' / 50° 30'), GeoSiteB (18602, 10°); group sitegeo sees GeoSiteA.
 */
public class ServerObjectLayerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into grouptable(groupName) values ('sitegeo')",
				"insert ignore into usertable(username,groupname,password,alias,role) values ('geouser','sitegeo','g','G','admin')",
				"insert ignore into objecttable(nodeID,name,model,type) values (18100,'GeoRoot',1,1),(18101,'GeoSiteA',4007,4007),(18102,'GeoSiteB',4007,4007)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType,childSeverity) values (18600,18100,NULL,3,-1),(18601,18101,18600,3,3),(18602,18102,18600,3,-1)",
				"insert ignore into systemconf(id,name,value) values (18101,'longitudeValueGrad','30'),(18101,'longitudeValueMin','15'),(18101,'latitudeValueGrad','50'),(18101,'latitudeValueMin','30'),(18102,'longitudeValueGrad','10')",
				"insert ignore into logicalroles(logicalID,groupName) values (18600,'sitegeo'),(18601,'sitegeo')");
		VirtualStorageProxy storage = ServerHelper.getVirtualStorage();
		storage.addGroup("sitegeo");
		storage.addUser("geouser", "sitegeo");
		storage.updateVirtualObject(18100L, 1);
	}

	/**
	 * Linear scan by logical id, giving null when the site is absent, which the group test relies
	 * on.
	 */
	static ObjectFeature find(List<ObjectFeature> features, long logicalID) {
		for (ObjectFeature f : features)
			if (f.getLogicalID() == logicalID)
				return f;
		return null;
	}

	@Test
	public void givesEachSiteWithItsPlaceAndChildStatus() throws Exception {
		TestServer.loginRoot();
		List<ObjectFeature> features = ((ServerObjectLayer) new InitialContext().lookup("ServerObjectLayerRemote")).getObjectFeature();
		ObjectFeature a = find(features, 18601);
		assertEquals(30.25, a.getX(), 1e-9);
		assertEquals(50.5, a.getY(), 1e-9);
		assertEquals(3, a.getChildstatus());
		assertEquals(10.0, find(features, 18602).getX(), 1e-9);
	}

	@Test
	public void aGroupGetsOnlyTheSitesItSees() throws Exception {
		Main.login("geouser", "g");
		List<ObjectFeature> features = ((ServerObjectLayer) new InitialContext().lookup("ServerObjectLayer")).getObjectFeature();
		assertEquals(30.25, find(features, 18601).getX(), 1e-9);
		// sitegeo has no role on 18602, so the layer leaves that site out.
		assertNull(find(features, 18602));
	}
}
