/*
 * Exercises the chat bean end to end. The setup inserts a group, a user of it and a controller
 * with a configured address, and the tests then send messages as root, as that user and as the
 * controller through the local interface. Assertions read the chat rows back with concat_ws and
 * check that each stored message is also published on the chat topic. They also check which
 * messages each group gets back from getMessages. The tests share the chat table, so the last one
 * clears it first to get exact counts.
 */
package satis.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.naming.InitialContext;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.messaging.Message;
import satis.messaging.MsgManager;
import satis.messaging.ObjectMessage;
import satis.server.ServerHelper;

/**
 * The chat (bean ChatManager): root, the user chu12 of group x12chat and the controller 12030
 * (Address 127.0.12.30) write; each reads what its group may.
 */
public class ChatManagerTest {

	/**
	 * Looked up once in start and shared by all tests.
	 */
	static ChatManager chat;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// insert ignore keeps the setup repeatable on a database that already holds these rows
		// from an earlier run.
		TestServer.exec("insert ignore into grouptable(groupName) values ('x12chat')",
				"insert ignore into usertable(username,groupname,password,alias,role) values ('chu12','x12chat','p12','Chatter','operator')",
				"insert ignore into objecttable(nodeID,name,model,type,active,severity) values (12030,'Ctrl12',2,2,0,0)",
				"insert ignore into systemconf(id,name,value) values (12030,'Address','127.0.12.30')");
		chat = (ChatManager) new InitialContext().lookup("ChatManager");
	}

	static String row(String sql) throws Exception {
		return TestServer.query(sql);
	}

	@Test
	public void usersAndControllersWriteToTheirGroupsAndTheChatTopic() throws Exception {
		MsgManager manager = ServerHelper.getMessageManager();
		// The consumer is registered before any message is sent so the topic delivers every
		// notification of this test to it, and it is removed at the end.
		int consumer = manager.addConsumer("topic/ChatTopic", "root");
		TestServer.loginRoot();
		chat.sendMessage(-1, "<b>to root</b>");
		chat.sendMessageTo(-1, "to all", null);
		Main.login("chu12", "p12");
		chat.sendMessageTo(5000, "to my group", "root");
		((ChatManagerLocal) new InitialContext().lookup("ChatManagerLocal")).sendMessage(-1, "from a controller", "127.0.12.30");

		// HTML in a message is stored escaped; concat_ws joins the columns with single spaces and
		// skips NULL columns.
		assertEquals("1 3 root root", row("select concat_ws(' ',sndType,rcptType,rcptName,sndName) from chat where message='&lt;b&gt;to root&lt;/b&gt;'"));
		assertEquals("0 ALL", row("select concat_ws(' ',rcptType,rcptName) from chat where message='to all'"));
		assertEquals("3 x12chat Chatter 5000", row("select concat_ws(' ',rcptType,rcptName,sndAlias,time) from chat where message='to my group'"));
		assertEquals("2 root Ctrl12 127.0.12.30", row("select concat_ws(' ',sndType,rcptName,sndAlias,sndName) from chat where message='from a controller'"));
		List<Message> topic = manager.getMessage(consumer, 1000);
		Set<Object> ids = new HashSet<Object>();
		for (Message m : topic)
			ids.add(((ObjectMessage) m).getObject());
		// Each send puts one object on the topic, and the set collapses duplicates, so four
		// distinct objects means four messages; the newest chat id must be among them.
		assertEquals(4, ids.size());
		assertTrue(ids.contains(Long.valueOf(row("select max(id) from chat"))));
		manager.removeConsumer(consumer);
	}

	@Test
	public void aControllerOfNoKnownAddressWritesUnderItsAddress() throws Exception {
		((ChatManagerLocal) new InitialContext().lookup("ChatManagerLocal")).sendMessage(-1, "from an unknown controller", "127.0.12.31");
		assertEquals("2 root 127.0.12.31", row("select concat_ws(' ',sndType,rcptName,sndAlias) from chat where message='from an unknown controller'"));
	}

	@Test
	public void eachGroupReadsItsMessagesEscaped() throws Exception {
		// Other tests leave rows behind, so the table is emptied to make getMessages return only
		// the three messages written here.
		TestServer.exec("delete from chat");
		TestServer.loginRoot();
		chat.sendMessage(-1, "<b>root only</b>");
		chat.sendMessageTo(-1, "everyone", null);
		Main.login("chu12", "p12");
		chat.sendMessage(-1, "group");

		// Element 0 is the id of the newest message the caller may see, and the rest are rendered
		// lines; chu12 gets 3 entries: the id, the message to all and its group's message, but not
		// root's own message.
		Vector mine = chat.getMessages(null);
		assertEquals(Long.valueOf(row("select max(id) from chat")), mine.get(0));
		assertEquals(3, mine.size());
		assertTrue(mine.get(1).toString().contains("<i>root</i>: everyone<br>"));
		assertTrue(mine.get(2).toString().contains("<i>Chatter</i>: <font color=\"#999999\">group</font>"));
		assertNull(chat.getGroups());
		// Passing the last id back returns only the id element, because nothing newer was written.
		assertEquals(1, chat.getMessages((Long) mine.get(0)).size());

		TestServer.loginRoot();
		// Root with -1 gets all three messages plus the id, with its own HTML still escaped and
		// the group message tagged with the group name.
		Vector all = chat.getMessages(-1L);
		assertEquals(4, all.size());
		assertTrue(all.get(1).toString().contains("&lt;b&gt;root only&lt;/b&gt;"));
		assertTrue(all.get(3).toString().contains("<i>Chatter @x12chat</i>"));
		assertTrue(chat.getGroups().contains("root"));
	}
}
