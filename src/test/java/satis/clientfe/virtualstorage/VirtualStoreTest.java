/*
 * Exercises the virtual storage directly and through a bean. It covers users' group membership,
 * which logical children each group sees, access checks, and rows changed after the start once the
 * storage is told to refresh them. The setup writes a net with two controller children and grants
 * group vs one of them. It then registers the group and user and refreshes the net so the storage
 * loads it.
 */
package satis.clientfe.virtualstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.naming.InitialContext;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.ClientFaultAPI;
import satis.clientfe.Event;
import satis.clienttree.LogicalNodesConf;
import satis.server.ServerHelper;

/**
 * The virtual storage (satis.tree:service=VirtualStorege) as the beans reach it. Rows: a net
 * (object and logical 7001) with the children 7010 (seen by group vs) and 7011 (root only).
 */
public class VirtualStoreTest {

	/**
	 * Obtained once and used by every test, so changes made in one test, such as the rename, stay
	 * for the others.
	 */
	static VirtualStorageProxy storage;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into grouptable(groupName) values ('vs')",
				"insert ignore into usertable(username,groupname,password,alias,role) values ('vsuser','vs','p','V','admin')",
				"insert ignore into objecttable(nodeID,name,model,type,active,severity) values (7001,'Net',1,1,0,-1),(7010,'C1',2,2,0,3),(7011,'C2',2,2,0,0)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (7001,7001,NULL,1),(7010,7010,7001,1),(7011,7011,7001,1)",
				"insert ignore into objectroles(groupName,objectID) values ('vs',7001),('vs',7010)",
				"insert ignore into logicalroles(logicalID,groupName) values (7001,'vs'),(7010,'vs')");
		storage = ServerHelper.getVirtualStorage();
		storage.addGroup("vs");
		storage.addUser("vsuser", "vs");
		storage.updateVirtualObject(7001L, 1);
	}

	@Test
	public void mirrorsTheTablesForEachGroup() throws Exception {
		assertEquals("root", storage.getGroup("root"));
		assertEquals("vs", storage.getGroup("vsuser"));

		// vs sees only the child granted to it in logicalroles, while root sees both.
		Vector<LogicalNodesConf> seen = storage.getNodesDownLevel(7001L, "vs");
		assertEquals(1, seen.size());
		assertEquals(Long.valueOf(7010), seen.get(0).getID());
		assertEquals(2, storage.getNodesDownLevel(7001L, "root").size());

		assertTrue(storage.checkAccessToLogicalForUser("vsuser", 7010L));
		assertFalse(storage.checkAccessToLogicalForUser("vsuser", 7011L));
	}

	@Test
	public void picksUpRowsChangedAfterTheStart() throws Exception {
		TestServer.exec("update objecttable set name='C1 renamed' where nodeID=7010",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (7012,7011,7010,1)");
		// After the rows change, the storage is refreshed for the renamed object and for the new
		// logical node 7012 before they are read.
		storage.updateVirtualObject(7010L, 1);
		storage.updateVirtualLogical(7012L);
		assertEquals("C1 renamed", storage.getObject(7010L).getName());
		assertEquals(Long.valueOf(7012), storage.getNodesDownLevel(7010L, "root").get(0).getID());
	}

	@Test
	public void usersMoveBetweenGroups() throws Exception {
		// A user added to root and moved to vs reports vs; after deletion getGroup returns null.
		storage.addUser("vsmoved", "root");
		storage.changeUserGroup("vsmoved", "vs");
		assertEquals("vs", storage.getGroup("vsmoved"));
		storage.deleteUser("vsmoved");
		assertNull(storage.getGroup("vsmoved"));
	}

	@Test
	public void aGroupReadsTheAlarmsOfItsObjectsOnly() throws Exception {
		// One open alarm per child; the bean, called as vsuser, must return only the one on 7010.
		TestServer.exec("insert ignore into alarms(nodeID,status,severity,isAlarm,timeDown) values (7010,-999,4,1,0),(7011,-999,4,1,0)");
		Main.login("vsuser", "p");
		Set<Long> nodes = new HashSet<Long>();
		for (Event e : ((ClientFaultAPI) new InitialContext().lookup("ClientFaultAPIRemote")).getAlarms())
			nodes.add(e.getNodeID());
		assertEquals(Collections.singleton(7010L), nodes);
	}
}
