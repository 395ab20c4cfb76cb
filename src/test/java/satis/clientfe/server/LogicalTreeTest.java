/*
 * Exercises the logical tree bean through its remote interface against rows the setup writes
 * directly: two root nets, two controllers under the first, and a group g10 with its user that may
 * see the first net and one controller. Tests run as root, and the one that logs in as u10
 * restores root in finally so the others are unaffected. The cases cover browsing and per-group
 * filtering, tree type rules, and adding, editing and removing nodes with their database effects.
 * They also cover configuration parameters, group views, documents and controller alarm reset.
 * Several tests add rows, so assertions look up the ids they create.
 */
package satis.clientfe.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InitialContext;

import org.jboss.Main;
import org.jboss.TestServer;
import org.jboss.device.ControllerStandIn;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.Document;
import satis.clientfe.LogicalTree;
import satis.clientfe.ServerException;
import satis.clienttree.LogicalNodesConf;
import satis.server.ServerHelper;
import satis.xmlconf.Datas;

/**
 * LogicalTreeBean on the nets 10000 and 10003 (model 1, tree 1); 10000 holds the controller 10001
 * (seen by the group g10 with the user u10 too) and the controller 10002 (root only).
 */
public class LogicalTreeTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into grouptable(groupName) values ('g10')",
				"insert ignore into usertable(username,groupname,password,alias,role) values ('u10','g10','p10','U','admin')",
				"insert ignore into objecttable(nodeID,name,model,type,active,severity) values (10000,'Net',1,1,0,-1),(10001,'C1',2,2,0,3),(10002,'C2',2,2,0,0),(10003,'Net2',1,1,0,-1)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (10000,10000,NULL,1),(10001,10001,10000,1),(10002,10002,10000,1),(10003,10003,NULL,1)",
				"insert ignore into objectroles(groupName,objectID) values ('g10',10000),('g10',10001)",
				"insert ignore into logicalroles(logicalID,groupName) values (10000,'g10'),(10001,'g10')",
				"insert ignore into systemconf(id,name,value) values (10001,'Address','127.0.0.1')");
		// The rows above go straight into the database, so the virtual storage is told of the new
		// group, the user and both nets before the bean reads them.
		ServerHelper.getVirtualStorage().addGroup("g10");
		ServerHelper.getVirtualStorage().addUser("u10", "g10");
		ServerHelper.getVirtualStorage().updateVirtualObject(10000L, 1);
		ServerHelper.getVirtualStorage().updateVirtualObject(10003L, 1);
		TestServer.loginRoot();
	}

	/**
	 * Each call does a new JNDI lookup of the remote interface.
	 */
	static LogicalTree tree() throws Exception {
		return (LogicalTree) new InitialContext().lookup("LogicalTreeBeanRemote");
	}

	/**
	 * Sets only what addNode needs here: the name, the parent logical id and the system type; no
	 * id is set.
	 */
	static LogicalNodesConf node(String name, Long parent, int systemType) {
		LogicalNodesConf conf = new LogicalNodesConf();
		conf.setName(name);
		conf.setParent(parent);
		conf.setSystemType(systemType);
		return conf;
	}

	@Test
	public void browseTheTree() throws Exception {
		LogicalNodesConf net = null;
		// getRootNode returns every root of tree 1, which includes the other net, so the loop
		// picks 10000 by id; if it is missing, net stays null and the next line throws.
		for (LogicalNodesConf n : tree().getRootNode(1))
			if (n.getID().equals(10000L))
				net = n;
		assertEquals("Net", net.getName());
		Vector<Long> children = new Vector<Long>();
		for (Object n : tree().getNodesDownLevel(10000L))
			children.add(((LogicalNodesConf) n).getID());
		// containsAll rather than equality, because other tests add children under 10000 and move
		// them.
		assertTrue(children.toString(), children.containsAll(java.util.Arrays.asList(10001L, 10002L)));
		assertEquals(2, tree().getNode(10001L).getSystemType());
		assertEquals("C1", tree().getObject(10001L).getName());
		assertEquals(2, tree().getObjects(java.util.Arrays.asList(10001L, 10002L)).size());
		assertEquals("topic/root", tree().getTopicName());
	}

	@Test
	public void anotherGroupSeesOnlyItsNodes() throws Exception {
		Main.login("u10", "p10");
		try {
			// u10's group sees only 10001 among the children, an object outside the group comes
			// back null, and the topic name follows the group.
			assertEquals(1, tree().getNodesDownLevel(10000L).size());
			assertNull(tree().getObject(10002L));
			assertEquals("topic/g10", tree().getTopicName());
		} finally {
			TestServer.loginRoot();
		}
	}

	@Test
	public void treeTypes() throws Exception {
		assertEquals("Controller", tree().getAllTypes().get(2).getName());
		assertTrue(tree().getTreeType(1).get(2).getChild().contains(18));
		assertTrue(tree().getTreeType().get(0).getChild().contains(2));
	}

	@Test
	public void addNodeCreatesTheObjectItsConfigurationAndSubObjects() throws Exception {
		// addNode is expected to create more than the object: the logical node under the parent,
		// default system configuration such as HTTPPort 80, a device configuration row and a child
		// object named Modem of model 18.
		Long id = tree().addNode(node("C3", 10000L, 2));
		assertEquals("2", TestServer.query("select model from objecttable where nodeID=?", id));
		assertEquals("10000", TestServer.query("select parentID from logicalnodes where logicalID=? and treeType=1", id));
		assertEquals("80", TestServer.query("select value from systemconf where id=? and name='HTTPPort'", id));
		assertNotNull(TestServer.query("select value from deviceconf where id=?", id));
		assertEquals("Modem", TestServer.query("select o.name from objecttable o,logicalnodes l where l.nodeID=o.nodeID and l.parentID=? and o.model=18", id));
		assertEquals("C3", tree().getNode(id).getName());
		// poll parameters, objects and nodes draw their ids from one NODE_SEQUENCE
		assertEquals("0", TestServer.query("select count(*) from pollingparam where parentID=?"
				+ " and (nodeID in (select nodeID from objecttable) or nodeID in (select logicalID from logicalnodes))", id));

		// Adding type 18 directly under the net is refused with error code 1, and no object row is
		// left behind.
		try {
			tree().addNode(node("Forbidden", 10000L, 18));
			fail("a teleport may not hold a modem");
		} catch (ServerException e) {
			assertEquals(1, e.getErrorCode());
		}
		assertNull(TestServer.query("select nodeID from objecttable where name='Forbidden'"));
	}

	@Test
	public void saveParamForNodeRenamesAndMovesAndRemoveDeletes() throws Exception {
		// Moving the parent to 10003 changes the logicalnodes row, and the rename reaches both
		// objecttable and the node returned by getNode.
		Long id = tree().addNode(node("C4", 10000L, 2));
		LogicalNodesConf conf = tree().getNode(id);
		conf.setName("C4 renamed");
		conf.setParent(10003L);
		tree().saveParamForNode(conf);
		assertEquals("C4 renamed", TestServer.query("select name from objecttable where nodeID=?", id));
		assertEquals("10003", TestServer.query("select parentID from logicalnodes where logicalID=?", id));
		assertEquals("C4 renamed", tree().getNode(id).getName());

		// After remove, both the database row and the bean's node are gone; getNode returns null
		// rather than throwing.
		tree().remove(id);
		assertNull(TestServer.query("select nodeID from objecttable where nodeID=?", id));
		assertNull(tree().getNode(id));
	}

	@Test
	public void objectConfiguration() throws Exception {
		// Any RuntimeException from removing a missing node is swallowed, and the rest of the test
		// makes further bean calls after that failure.
		try {
			tree().remove(10999L); // fails inside the transaction it began
		} catch (RuntimeException e) {
		}
		// Changes to the returned Datas are stored only by saveObjectConf; getParamForNodeDefault
		// reads the model's defaults, which stay at 60.
		Datas conf = tree().getParamForNode(10002L);
		conf.findSystemParameter("Interval").setValue("15");
		tree().saveObjectConf(10002L, conf);
		assertEquals("15", TestServer.query("select value from systemconf where id=10002 and name='Interval'"));
		assertEquals("15", tree().getParamForNode(10002L).findSystemParameter("Interval").getValue());
		assertEquals("60", tree().getParamForNodeDefault(2).findSystemParameter("Interval").getValue());
	}

	@Test
	public void groupViews() throws Exception {
		// Stores a view named v10 of type map10 with a description, a byte payload and a time; the
		// list entries are Hashtables keyed name, time and id.
		tree().addConfForGroup("v10", "map10", "d", new byte[] { 1, 2, 3 }, 123L);
		Vector<?> all = tree().getAllCongForGroupByType("map10");
		assertEquals(1, all.size());
		Hashtable<?, ?> view = (Hashtable<?, ?>) all.get(0);
		assertEquals("v10", view.get("name"));
		assertEquals(123L, view.get("time"));
		assertTrue(tree().getAllConfForGroup().contains(view));
		Long id = (Long) view.get("id");
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) tree().getConfObjectForGroup(id));
		// Saving replaces the stored object: afterwards getConfObjectForGroup returns the string
		// view2 instead of the bytes.
		tree().saveConfObjectForGroup(id, "view2", 124L);
		assertEquals("view2", tree().getConfObjectForGroup(id));
		tree().deleteConfObjectForGroup(id);
		assertEquals(0, tree().getAllCongForGroupByType("map10").size());
	}

	@Test
	public void documentsOfANodeAndOfAnObject() throws Exception {
		// the bean's argument order: id, name, type, description, document
		tree().saveDocumentForNode(10001L, "n", "notes", "node doc", "text");
		// Node 10001 gets a string document of type notes and a byte document of type
		// controller-schemas; the node list holds both, but only the second counts as an object
		// document.
		tree().saveDocumentForNode(10001L, "s", "controller-schemas", "object doc", new byte[] { 1, 2, 3 });
		assertEquals("text", tree().getDocumentForNode(10001L, "n", "notes"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) tree().getDocumentForObject(10001L, "s", "controller-schemas"));
		Vector<Document> docs = tree().getDocuemntsForNode(10001L);
		assertEquals(2, docs.size());
		assertEquals(1, tree().getDocuemntsForObject(10001L).size());
		assertEquals("object doc", tree().getDocuemntsForObject(10001L).get(0).getDescription());

		// After both are removed, a missing document reads as null and the node list is empty.
		tree().removeDocumentForNode(10001L, "n", "notes");
		tree().removeDocumentForObject(10001L, "s", "controller-schemas");
		assertNull(tree().getDocumentForNode(10001L, "n", "notes"));
		assertEquals(0, tree().getDocuemntsForNode(10001L).size());
	}

	@Test
	public void controllerAddressAndStopAlarms() throws Exception {
		// The address comes from the Address row that the setup wrote to systemconf.
		assertEquals("127.0.0.1", tree().getControllerAddr(10001L));
		ControllerStandIn controller = new ControllerStandIn(0);
		try {
			// The HTTPPort row is replaced with this controller object's port, so the reset call
			// reaches it and stopAlarms counts one request.
			TestServer.update("replace into systemconf(id,name,value) values (10001,'HTTPPort',?)", controller.getPort());
			tree().resetControllerAlarmCash(10001L);
			assertEquals(1, controller.stopAlarms);
		} finally {
			// Stopped in finally so the port is released even when the assertion fails.
			controller.stop();
		}
		try {
			// 10003 has no Address row, so the bean throws ServerException with that message.
			tree().resetControllerAlarmCash(10003L);
			fail("no address");
		} catch (ServerException e) {
			assertEquals("Can't find controller", e.getMessage());
		}
	}
}
