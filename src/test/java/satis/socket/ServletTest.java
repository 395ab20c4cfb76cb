/*
 * Talks to the socket tunnel servlet at /socket/op with Basic credentials. A "method" action
 * carries a serialized Operation and answers a serialized Result, whose val holds the session id
 * and whose ex holds the error. "write" and "read" actions then move raw bytes through the session
 * named by the sid header. A GET lists the sessions. Two devices point at a local echo device; the
 * operator's group is given 15012 only, so opening 15011 is denied. A tunnel to a peer that sends
 * data and then closes must still deliver that data.
 */
package satis.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import org.jboss.Main;
import org.jboss.TestServer;
import org.jboss.device.EchoDevice;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.server.ServerHelper;

/**
 * The socket tunnel (/socket/op) as a client speaks to it. Rows: the device 15011 (Address/TCPPort:
 * the echo device) and 15012 (the same) of the group i15g; the user i15user (role operator) of i15g.
 */
public class ServletTest {

	/**
	 * Echoes back what the tunnel writes to it, on a port it chose. It is stopped after all tests.
	 */
	static EchoDevice device;
	/**
	 * Root's credentials as "root:password", ready for Basic authorization.
	 */
	static String root;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		device = new EchoDevice(0);
		// The password is the first line of conf/pwd.txt under the server home.
		root = "root:" + Files.readAllLines(new File(Main.getServerHome(), "conf/pwd.txt").toPath()).get(0);
		TestServer.exec("insert ignore into grouptable(groupName) values ('i15g')",
				"insert ignore into usertable(username,groupname,password,alias,role) values ('i15user','i15g','p15','U','operator')",
				"insert ignore into objecttable(nodeID,name,model,type) values (15011,'T15011',18,18),(15012,'T15012',18,18)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (15011,15011,NULL,1),(15012,15012,NULL,1)",
				"insert ignore into systemconf(id,name,value) values (15011,'Address','127.0.0.1'),(15012,'Address','127.0.0.1')");
		// The echo device's port is known only at run time, so both devices get it as a parameter.
		TestServer.update("insert ignore into systemconf(id,name,value) values (15011,'TCPPort',?),(15012,'TCPPort',?)", device.getPort(), device.getPort());
		ServerHelper.getVirtualStorage().addGroup("i15g");
		ServerHelper.getVirtualStorage().addUser("i15user", "i15g");
		ServerHelper.getVirtualStorage().updateVirtualObject(15011L, 1);
		ServerHelper.getVirtualStorage().updateVirtualObject(15012L, 1);
		// Gives i15g only 15012 in the virtual storage, so the operator is denied 15011.
		ServerHelper.getVirtualStorage().addLogicalsForGroup("i15g", new Vector<Long>(Arrays.asList(15012L)));
	}

	@AfterClass
	public static void stop() throws Exception {
		device.stop();
	}

	/**
	 * Sets up the request without sending it: Basic authorization with the base64 of
	 * "user:password", the action header and, when given, the session id. The caller writes the
	 * body and reads the answer.
	 */
	static HttpURLConnection post(String user, String action, String sid) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(TestServer.HTTP + "/socket/op").openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
		http.setRequestProperty("action", action);
		if (sid != null)
			http.setRequestProperty("sid", sid);
		return http;
	}

	static Result open(String user, Long dev) throws Exception {
		Operation op = new Operation();
		op.name = "ServerCreateT";
		op.argstype = new String[] { "java.lang.Long" };
		op.args = new Object[] { dev };
		// A null sid, since the session id is what this call creates.
		return call(user, op, null);
	}

	static Result call(String user, Operation op, String sid) throws Exception {
		HttpURLConnection http = post(user, "method", sid);
		http.setRequestProperty("obj", "s");
		try (ObjectOutputStream out = new ObjectOutputStream(http.getOutputStream())) {
			out.writeObject(op);
		}
		try (ObjectInputStream in = new ObjectInputStream(http.getInputStream())) {
			return (Result) in.readObject();
		}
	}

	/**
	 * A GET with root's credentials that returns the listing as text. With "?id=sid", the session
	 * with that id is left out of the listing.
	 */
	static String list(String query) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(TestServer.HTTP + "/socket/op" + query).openConnection();
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(root.getBytes("UTF-8")));
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void rootOpensADeviceWritesReadsAndClosesIt() throws Exception {
		Result r = open(root, 15011L);
		assertEquals(null, r.ex);
		String sid = (String) r.val;

		HttpURLConnection write = post(root, "write", sid);
		try (OutputStream out = write.getOutputStream()) {
			// The leading byte precedes the text. What comes back through the read action is "hi"
			// alone, and the write answers a single byte, 1.
			out.write(new byte[] { 0, 'h', 'i' });
		}
		try (InputStream in = write.getInputStream()) {
			assertEquals(1, in.read());
		}
		HttpURLConnection read = post(root, "read", sid);
		InputStream in = read.getInputStream();
		assertEquals('h', in.read());
		assertEquals('i', in.read());
		// Drops the read connection without waiting for its stream to end.
		read.disconnect();

		// A second open of a device held by a session fails with a message naming the user who
		// holds it.
		assertTrue(open(root, 15011L).ex.getMessage().startsWith("Device busy by user root"));
		assertTrue(list("").contains("Device T15011(15011) busy by user root"));
		assertFalse(list("?id=" + sid).contains("(15011)"));
	}

	@Test
	public void anOperatorOpensTheDevicesOfItsGroupOnly() throws Exception {
		assertEquals("Access denied", open("i15user:p15", 15011L).ex.getMessage());
		Result r = open("i15user:p15", 15012L);
		assertEquals(null, r.ex);
		String sid = (String) r.val;
		Operation close = new Operation();
		close.name = "close";
		// Root cannot close the operator's session; only the user who opened it can.
		assertTrue(call(root, close, sid).ex != null);
		assertEquals(null, call("i15user:p15", close, sid).ex);
	}

	@Test
	public void whatAPeerSentBeforeClosingIsRead() throws Exception {
		// A local listener on a free port acts as the remote end. ServerCreate opens a tunnel to
		// it by address and port.
		try (ServerSocket peer = new ServerSocket(0)) {
			Operation op = new Operation();
			op.name = "ServerCreate";
			op.args = new Object[] { "127.0.0.1", peer.getLocalPort() };
			String sid = (String) call(root, op, null).val;
			// accept returns the connection the servlet opened during ServerCreate.
			Socket socket = peer.accept();
			// The peer waits 500 ms, so the read request is already waiting when "bye" and the
			// close arrive.
			new Thread(() -> {
				try {
					Thread.sleep(500);
					socket.getOutputStream().write("bye".getBytes("UTF-8"));
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			try (InputStream in = post(root, "read", sid).getInputStream()) {
				// readAllBytes returns only when the stream ends. It must still hold what the peer
				// sent before closing.
				assertEquals("bye", new String(in.readAllBytes(), "UTF-8"));
			}
		}
	}
}
