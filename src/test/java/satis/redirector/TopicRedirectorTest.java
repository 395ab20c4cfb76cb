/*
 * Checks how the topic redirector fans events and tree messages out to the topics of the groups.
 * setup inserts a net with two controllers, gives group x12red roles on the net and on 12010 only,
 * and loads the net into the virtual storage. It then opens one consumer on topic/root and one on
 * topic/x12red. await fetches messages for a consumer into a per-consumer list kept across calls,
 * and returns the first payload of the wanted type whose id, taken by idOf, matches. An event for
 * 12010 must reach both topics, while an event for 12011 must reach root only.
 */
package satis.redirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.Event;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.MessageNodes;
import satis.clienttree.ObjectMessage;
import satis.faultmanagement.ServerFaultAPILocal;
import satis.messaging.Message;
import satis.messaging.MsgManager;
import satis.server.ServerHelper;

/**
 * The topic redirector (satis.topic:service=TopicRedirector) between the server's events and
 * tree changes and the topics of the groups. Rows: a net 12001 with the controllers 12010 (seen
 * by group x12red and root) and 12011 (root only).
 */
public class TopicRedirectorTest {

	static MsgManager manager;
	static TopicRedirectProxy redirector;
	/**
	 * Consumer ids from addConsumer, both opened as user root, and used for every later read.
	 */
	static int root, x12red;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.exec("insert ignore into grouptable(groupName) values ('x12red')",
				"insert ignore into objecttable(nodeID,name,model,type,active,severity) values (12001,'Net',1,1,0,-1),(12010,'C1',2,2,0,0),(12011,'C2',2,2,0,0)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (12001,12001,NULL,1),(12010,12010,12001,1),(12011,12011,12001,1)",
				"insert ignore into objectroles(groupName,objectID) values ('x12red',12001),('x12red',12010)",
				"insert ignore into logicalroles(logicalID,groupName) values (12001,'x12red'),(12010,'x12red')");
		VirtualStorageProxy storage = ServerHelper.getVirtualStorage();
		storage.addGroup("x12red");
		storage.updateVirtualObject(12001L, 1);
		manager = ServerHelper.getMessageManager();
		manager.addDestinition("topic/x12red");
		redirector = ServerHelper.getTopicRedirector();
		root = manager.addConsumer("topic/root", "root");
		x12red = manager.addConsumer("topic/x12red", "root");
	}

	/**
	 * Every payload a consumer has received, kept across calls and tests. An object fetched while
	 * awaiting another is not lost.
	 */
	static Map<Integer, List<Object>> received = new HashMap<Integer, List<Object>>();

	/** The first object the consumer received that is a T with the given id, waiting up to wait ms; null if none. */
	static <T> T await(int consumer, Class<T> type, long id, long wait) throws Exception {
		if (!received.containsKey(consumer))
			received.put(consumer, new ArrayList<Object>());
		List<Object> seen = received.get(consumer);
		long end = System.currentTimeMillis() + wait;
		// checked carries over between rounds, so each round scans only the objects added since
		// the last scan.
		int checked = 0;
		while (true) {
			for (; checked < seen.size(); checked++)
				if (type.isInstance(seen.get(checked)) && id == idOf(seen.get(checked)))
					return type.cast(seen.get(checked));
			// The deadline is checked after the scan, so objects already received are found even
			// when little or no wait is left.
			if (System.currentTimeMillis() > end)
				return null;
			// Each fetched message is unwrapped to its payload before it is stored.
			for (Message m : manager.getMessage(consumer, 200))
				seen.add(((satis.messaging.ObjectMessage) m).getObject());
		}
	}

	/**
	 * Takes the node id of an Event, the logical id of MessageNodes, and otherwise the object id.
	 * Any other type fails the cast with ClassCastException.
	 */
	static long idOf(Object o) {
		if (o instanceof Event)
			return ((Event) o).getNodeID();
		if (o instanceof MessageNodes)
			return ((MessageNodes) o).getLogicalID();
		return ((ObjectMessage) o).getObjectID();
	}

	@Test
	public void anEventReachesTheTopicsOfTheGroupsSeeingItsObject() throws Exception {
		ServerFaultAPILocal api = (ServerFaultAPILocal) new InitialContext().lookup("ServerFaultAPI");
		// 12011 is outside the group's roles, so its event must reach topic/root but not
		// topic/x12red.
		api.newEvent(12011L, 3, System.currentTimeMillis(), "test", "127.0.0.1", "down", false, true, null, null, null, false);
		api.newEvent(12010L, 3, System.currentTimeMillis(), "test", "127.0.0.1", "down", false, true, null, null, null, false);
		Event event = await(x12red, Event.class, 12010, 3000);
		assertNotNull(event);
		assertEquals("C1", event.getLogicalName());
		assertNotNull(await(root, Event.class, 12010, 3000));
		assertNotNull(await(root, Event.class, 12011, 3000));
		// Only 300 ms, since the event is expected to be absent and the earlier awaits have
		// already drained what arrived.
		assertNull(await(x12red, Event.class, 12011, 300));
	}

	@Test
	public void treeMessagesGoToAGroupsTopic() throws Exception {
		MessageNodes nodes = new MessageNodes("test");
		nodes.setLogicalID(12011L);
		// Naming the group sends to that group's topic directly, even for 12011, which x12red has
		// no role on.
		redirector.SendMessage(nodes, "x12red");
		ObjectMessage object = new ObjectMessage("test");
		object.setObjectID(12011L);
		redirector.SendMessage(object, "x12red");
		assertNotNull(await(x12red, MessageNodes.class, 12011, 3000));
		assertNotNull(await(x12red, ObjectMessage.class, 12011, 3000));

		object = new ObjectMessage("test");
		object.setObjectID(12010L);
		// Without a group name, the redirector must choose the topics itself, and 12010 is seen by
		// x12red.
		redirector.sendMessage(object);
		assertNotNull(await(x12red, ObjectMessage.class, 12010, 3000));
	}
}
