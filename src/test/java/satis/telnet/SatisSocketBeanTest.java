/*
 * Starts the test server and a local echo device once for the class, and stops the device
 * afterwards. The single test runs in a fixed order. It opens socket 15031 through the JNDI bean
 * and writes two bytes. It reads the echo back over HTTP as one serialized TelnetInt per byte. It
 * checks that a second open on the same id is refused. Finally it lists and closes the socket
 * through a JMX proxy.
 */
package satis.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.jboss.device.EchoDevice;
import org.jboss.mx.util.MBeanServerLocator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.telnet.contoller.OpenSocketMBean;

/**
 * Telnet over the bean: SatisSocket to the echo device, its bytes read back through SatisDataInput,
 * the socket listed and closed by OpenSocketContoller. Socket id 15031.
 */
public class SatisSocketBeanTest {

	static EchoDevice device;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Built with 0, so the tests connect to whatever port getPort() reports rather than to a
		// fixed one.
		device = new EchoDevice(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		device.stop();
	}

	@Test
	public void writesEchoThroughTheServletAndTheControllerClosesIt() throws Exception {
		SatisSocket socket = (SatisSocket) new InitialContext().lookup("SatisSocket");
		socket.createNew(15031L, "127.0.0.1", device.getPort());
		socket.getInputStream();
		socket.getOutputStream();
		socket.out_write("ok".getBytes());
		socket.out_flush();

		HttpURLConnection http = (HttpURLConnection) new URL(TestServer.HTTP + "/SatisDataInput?id=15031").openConnection();
		ObjectInputStream in = new ObjectInputStream(http.getInputStream());
		// The char 'o' widens to int for the comparison with intValue.
		assertEquals('o', ((TelnetInt) in.readObject()).intValue());
		assertEquals('k', ((TelnetInt) in.readObject()).intValue());
		http.disconnect();

		try {
			((SatisSocket) new InitialContext().lookup("SatisSocket")).createNew(15031L, "127.0.0.1", device.getPort());
			fail();
		} catch (SatisSocketException e) {
			assertEquals("object busy", e.getMessage());
		}

		// The proxy is bound to the controller's object name on the located MBean server.
		OpenSocketMBean open = JMX.newMBeanProxy(MBeanServerLocator.locateJBoss(),
				new ObjectName("satis.telnet:service=OpenSocketContoller"), OpenSocketMBean.class);
		assertTrue(open.getAllOpenSocket().contains(15031L));
		// Closing by id must also drop the id from getAllOpenSocket.
		open.close(15031L);
		assertFalse(open.getAllOpenSocket().contains(15031L));
	}
}
