/*
 * Checks the message manager's topics and consumers: the running manager's topics, the priority
 * order of queued messages, disconnection when a topic is removed, and the ping loop that drops a
 * consumer whose pings go unanswered. The shared manager comes from ServerHelper. Tests that need
 * a fresh start or a changed ping period build their own MsgManagerImpl and leave the server's
 * instance as it is.
 */
package satis.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.List;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.server.ServerHelper;

/**
 * The message manager satis.messaging:service=MsgManager: topics, consumers and their pings.
 */
public class MsgManagerTest {

	static MsgManager manager;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		manager = ServerHelper.getMessageManager();
	}

	static ObjectMessage message(String text, int priority) {
		ObjectMessage m = new ObjectMessage(null, text, "test");
		m.setPriority(priority);
		return m;
	}

	@Test
	public void startCreatesTheChatTopicAndOneTopicPerGroup() throws Exception {
		assertTrue(manager.isStarted());
		// Names are joined with a newline after each, so 'topic/root\n' can't match a longer name
		// that begins with topic/root.
		assertTrue(manager.getTopicsName().contains("topic/ChatTopic\n"));
		assertTrue(manager.getTopicsName().contains("topic/root\n"));
		TestServer.exec("insert ignore into grouptable(groupName) values ('x12topic')");
		// A second manager started after the insert picks up the new group, and it is stopped at
		// the end.
		MsgManagerImpl other = new MsgManagerImpl();
		other.start();
		assertTrue(other.getTopicsName().contains("topic/x12topic\n"));
		other.stop();
	}

	@Test
	public void consumersGetTheirTopicsMessagesHighestPriorityFirst() throws Exception {
		// addConsumer answers a positive id, which every later call uses.
		int id = manager.addConsumer("topic/root", "root");
		assertTrue(id > 0);
		manager.addMessage("topic/root", message("low", 1));
		manager.addMessage("topic/root", message("alarm", 9));
		manager.addMessage("topic/root", message("event", 4));
		// Messages come back highest priority first, 9, 4, then 1, whatever order they were added
		// in.
		List<Message> got = manager.getMessage(id, 1000);
		assertEquals(3, got.size());
		assertEquals("alarm", ((ObjectMessage) got.get(0)).getObject());
		assertEquals("event", ((ObjectMessage) got.get(1)).getObject());
		assertEquals("low", ((ObjectMessage) got.get(2)).getObject());
		// The read drained the queue, so a second read with a 100 ms wait returns nothing.
		assertEquals(0, manager.getMessage(id, 100).size());
		manager.removeConsumer(id);
	}

	@Test
	public void removingATopicDisconnectsItsConsumers() throws Exception {
		manager.addDestinition("topic/x12");
		int id = manager.addConsumer("topic/x12", "root");
		// Removing the topic ends its consumers, and the topic can no longer be subscribed to.
		manager.removeDestinition("topic/x12");
		assertDisconnected(manager, id);
		try {
			manager.addConsumer("topic/x12", "root");
			fail("topic removed");
		} catch (MessagingException e) {
		}
	}

	@Test
	public void aConsumerMissingItsPingsIsDropped() throws Exception {
		MsgManagerImpl local = new MsgManagerImpl();
		local.addDestinition("topic/p12");
		int id = local.addConsumer("topic/p12", "root");
		// The consumer is reached through the manager's destinitions map, by topic and then by id.
		MsgConsumer consumer = local.destinitions.get("topic/p12").consumers.get(id);
		// pingPeriod is private, so reflection sets it to 20 ms on this consumer only.
		Field period = MsgConsumer.class.getDeclaredField("pingPeriod");
		period.setAccessible(true);
		period.setLong(consumer, 20);
		// The ping loop, run here with a 20 ms period: three pings go unanswered, the fourth wake-up drops it.
		Thread unanswered = loop(consumer);
		// The loop must end within 3 s, and the consumer must then be gone.
		unanswered.join(3000);
		assertFalse(unanswered.isAlive());
		assertDisconnected(local, id);

		id = local.addConsumer("topic/p12", "root");
		consumer = local.destinitions.get("topic/p12").consumers.get(id);
		period.setLong(consumer, 20);
		Thread ping = loop(consumer);
		// Each ping is read and answered with doPong, and ten rounds of this keep the loop alive.
		for (int i = 0; i < 10; i++) {
			// getMessage waits up to 1000 ms, which is long enough for the next 20 ms ping.
			assertTrue(local.getMessage(id, 1000).get(0) instanceof PingMessage);
			local.doPong(id);
		}
		assertTrue(ping.isAlive());
		local.stop();
	}

	/**
	 * Runs the consumer's own loop on a new thread and returns the thread for the join and isAlive
	 * checks.
	 */
	static Thread loop(final MsgConsumer consumer) {
		Thread t = new Thread() {
			public void run() {
				consumer.run();
			}
		};
		t.start();
		return t;
	}

	/**
	 * Passes only when getMessage throws MessagingException for the id. A normal return fails.
	 */
	static void assertDisconnected(MsgManager m, int id) {
		try {
			m.getMessage(id, 10);
			fail("consumer " + id + " still connected");
		} catch (MessagingException e) {
		}
	}
}
