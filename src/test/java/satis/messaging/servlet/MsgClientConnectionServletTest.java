/*
 * Drives the messaging servlet over plain HTTP. post writes one serialized Request, made of a
 * numeric command and string arguments, as the POST body and returns the response as an object
 * stream; answer reads one object from that stream and closes it. The main test shows the order
 * the commands need. Command 1 subscribes and returns a consumer id. Command 2 with that id keeps
 * a stream open that delivers messages. Commands 3 and 4 answer "ok". After command 4, the open
 * stream ends with a MessagingException and then "reconnect".
 */
package satis.messaging.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.messaging.MessagingException;
import satis.messaging.MsgManager;
import satis.messaging.ObjectMessage;
import satis.messaging.http.Request;
import satis.server.ServerHelper;

/**
 * A client's HTTP connection to the message manager: serialized Requests posted to
 * /MsgClientConnectionServlet, answers read as serialized objects.
 */
public class MsgClientConnectionServletTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	static ObjectInputStream post(int command, String... argument) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(TestServer.HTTP + "/MsgClientConnectionServlet").openConnection();
		http.setDoOutput(true);
		http.setRequestMethod("POST");
		// Closing the object stream flushes its header and the Request and ends the request body
		// before the response is asked for.
		try (ObjectOutputStream out = new ObjectOutputStream(http.getOutputStream())) {
			out.writeObject(new Request(command, argument));
		}
		// The caller owns the returned stream: answer closes it at once, while the main test keeps
		// the command 2 stream open across the later calls.
		return new ObjectInputStream(http.getInputStream());
	}

	static Object answer(int command, String... argument) throws Exception {
		try (ObjectInputStream in = post(command, argument)) {
			return in.readObject();
		}
	}

	@Test
	public void aClientSubscribesReceivesAnswersPingsAndLeaves() throws Exception {
		// Command 1 takes a topic and a user and answers the consumer id as an Integer; every
		// later command passes that id back as a string.
		int id = (Integer) answer(1, "topic/root", "root");
		MsgManager manager = ServerHelper.getMessageManager();
		// The message is queued before command 2 opens the stream, so it is the first object read
		// from it.
		manager.addMessage("topic/root", new ObjectMessage(null, "hello", "test"));
		try (ObjectInputStream stream = post(2, String.valueOf(id))) {
			assertEquals("hello", ((ObjectMessage) stream.readObject()).getObject());
			assertEquals("ok", answer(3, String.valueOf(id)));
			assertEquals("ok", answer(4, String.valueOf(id)));
			// The removed consumer ends the stream.
			assertTrue(stream.readObject() instanceof MessagingException);
			assertEquals("reconnect", stream.readObject());
		}
		// Once the consumer is gone, a new command 2 with the same id answers an exception instead
		// of a stream.
		assertTrue(answer(2, String.valueOf(id)) instanceof MessagingException);
	}

	@Test
	public void badRequestsAnswerAMessagingException() throws Exception {
		// Both an unknown topic and command 5 with no arguments answer a MessagingException rather
		// than failing the HTTP call.
		assertTrue(answer(1, "topic/none12", "root") instanceof MessagingException);
		assertTrue(answer(5) instanceof MessagingException);
	}
}
