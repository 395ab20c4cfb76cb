/*
 * Seeds a net with three children into the object, tree, configuration and poll tables once. It
 * uses insert ignore, so rows left by an earlier run are kept. It then loads the net into virtual
 * storage. The tests check that the net's error-child value follows child severities, both through
 * StatusManager and through UpdateTree, and that hasData is recomputed from poll times. All tests
 * share the static storage and these rows, so values one test sets stay for the next.
 */
package satis.treecontrol;

import static org.junit.Assert.assertEquals;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.server.StatusManager;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.monitoring.GeneralOperation;
import satis.server.ServerHelper;
import task.updatetree.UpdateTree;

/**
 * Child severity, idle device control and UpdateTree on a net 7101 holding the controllers 7110
 * and 7111 (model 2) and the radius device 7112 (type 75), each with one type-5 poll parameter.
 */
public class TreeControlTest {

	static VirtualStorageProxy storage;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		long now = System.currentTimeMillis();
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type,active,severity) values (7101,'Net',1,1,0,-1),(7110,'C1',2,2,0,0),(7111,'C2',2,2,0,0),(7112,'R',75,75,0,0)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (7101,7101,NULL,1),(7110,7110,7101,1),(7111,7111,7101,1),(7112,7112,7101,1)",
				"insert ignore into systemconf(id,name,value) values (7110,'Interval','1'),(7111,'Interval','1'),(7112,'minrecordsinterval','20')");
		// The three placeholders bind in order: 7120 gets a time two hours old (7200000 ms), 7121
		// gets now, and 7122 gets half an hour ago (1800000 ms).
		TestServer.update("insert ignore into pollingparam(nodeID,parentID,name,type,time,active) values (7120,7110,'p',5,?,0),(7121,7111,'p',5,?,0),(7122,7112,'p',5,?,0)", now - 7200000, now,
				now - 1800000);
		storage = ServerHelper.getVirtualStorage();
		storage.updateVirtualObject(7101L, 1);
	}

	/**
	 * Propagation is asynchronous, so this polls the node in the "root" tree up to 50 times, 100
	 * ms apart (about 5 s), until it reports the expected value. It returns the last value read,
	 * so a timed-out assertion shows the actual value.
	 */
	static int errorChild(Long logicalID, int expected) throws InterruptedException {
		for (int i = 0; i < 50 && storage.getNode(logicalID, "root").getErrorChild() != expected; i++)
			Thread.sleep(100);
		return storage.getNode(logicalID, "root").getErrorChild();
	}

	@Test
	public void parentsFollowAChildsSeverity() throws Exception {
		storage.setObjectSeverityAndStatus(7110L, 4, 0, 0);
		StatusManager status = (StatusManager) new InitialContext().lookup("StatusManager");
		// Severity 4 set on 7110 only reaches the net once its parent is updated here.
		status.updateChildSeverityForObjectParent(7110L);
		assertEquals(4, errorChild(7101L, 4));
	}

	@Test
	public void updateTreeRecomputesEveryObject() throws Exception {
		storage.setObjectSeverityAndStatus(7110L, 2, 0, 0);
		// With 7110 at 2 and 7111 at 3, a full recompute must leave the net at 3, the larger of
		// the two.
		storage.setObjectSeverityAndStatus(7111L, 3, 0, 0);
		((UpdateTree) new InitialContext().lookup("UpdateTreeBean")).doUpdate();
		assertEquals(3, errorChild(7101L, 3));
	}

	@Test
	public void controllersWithoutFreshPollsAreIdle() throws Exception {
		// 7111 and 7112 are preset to 1, so the expected 0 shows that the update changed them.
		// 7110 is not preset.
		storage.setObjectHasData(7111L, 1);
		storage.setObjectHasData(7112L, 1);
		GeneralOperation.updateObjectHasData(7110L);
		GeneralOperation.updateObjectHasData(7111L);
		GeneralOperation.updateObjectHasData(7112L);
		assertEquals(1, storage.getObject(7110L).getHasData());
		assertEquals(0, storage.getObject(7111L).getHasData());
		assertEquals(0, storage.getObject(7112L).getHasData());
	}
}
