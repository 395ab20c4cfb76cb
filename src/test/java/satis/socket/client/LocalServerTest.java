/*
 * Starts a LocalServer for node 15021 against the running test server. It then checks that bytes a
 * plain socket writes to the server's local port come back from the echo device that the node's
 * Address and TCPPort rows name. Class setup writes those rows and loads the node into the virtual
 * storage before the test runs, and class teardown stops the device.
 */
package satis.socket.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.jboss.Main;
import org.jboss.TestServer;
import org.jboss.device.EchoDevice;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.server.ServerHelper;

/**
 * LocalServer as PuttyClient starts it for a device, with the terminal program's part played by a
 * socket. Rows: the device 15021 (Address/TCPPort: the echo device).
 */
public class LocalServerTest {

	/**
	 * Shared by setup and teardown; the TCPPort row is filled from its port, which is only known
	 * once the device exists.
	 */
	static EchoDevice device;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		device = new EchoDevice(0);
		TestServer.exec("insert ignore into objecttable(nodeID,name,model,type) values (15021,'T15021',18,18)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (15021,15021,NULL,1)",
				"insert ignore into systemconf(id,name,value) values (15021,'Address','127.0.0.1')");
		// Bound as a parameter because the port is read from the running device, not fixed in the
		// SQL.
		TestServer.update("insert ignore into systemconf(id,name,value) values (15021,'TCPPort',?)", device.getPort());
		// Must follow the inserts, so that the storage loads node 15021 with its Address and
		// TCPPort rows.
		ServerHelper.getVirtualStorage().updateVirtualObject(15021L, 1);
	}

	@AfterClass
	public static void stop() throws Exception {
		device.stop();
	}

	@Test
	public void aLocalConnectionReachesTheDevice() throws Exception {
		// The root password is the first line of conf/pwd.txt under the server home. It is
		// URL-encoded so that characters such as '@' or ':' in it cannot break the user-info part
		// of the URL.
		String password = Files.readAllLines(new File(Main.getServerHome(), "conf/pwd.txt").toPath()).get(0);
		String url = TestServer.HTTP.replace("//", "//root:" + URLEncoder.encode(password, "UTF-8") + "@") + "/socket/op";
		LocalServer server = new LocalServer(15021L, url, false);
		// start returns the local port the terminal side must connect to, and the assertion
		// requires it to be positive.
		int port = server.start();
		assertTrue(port > 0);
		try (Socket terminal = new Socket("127.0.0.1", port)) {
			terminal.getOutputStream().write("ls\n".getBytes());
			terminal.getOutputStream().flush();
			InputStream in = terminal.getInputStream();
			// Every byte of "ls\n" must come back in the order sent, one read per byte.
			assertEquals('l', in.read());
			assertEquals('s', in.read());
			assertEquals('\n', in.read());
		}
	}
}
