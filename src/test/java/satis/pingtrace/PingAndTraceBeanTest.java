/*
 * Runs ping and traceroute on the loopback address through the PingAndTrace bean, after a root
 * login, and reads their output the way a client polls it. output calls getText with the length
 * already gathered, so each call returns only the new text. It stops when getText returns null or
 * after 20 s. The second test cancels a ping that has no count and checks that the output ends.
 */
package satis.pingtrace;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PingAndTrace as a client polls it: ping and traceroute of 127.0.0.1, and a cancelled ping.
 */
public class PingAndTraceBeanTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.loginRoot();
	}

	/** getText from the offset reached until null, within 20 s. */
	static String output(PingAndTrace bean) throws Exception {
		StringBuilder all = new StringBuilder();
		long end = System.currentTimeMillis() + 20000;
		// The offset is the number of characters gathered so far, for example 0, then 57 after a
		// first chunk of 57 characters. The loop sleeps 100 ms between polls and stops on null or
		// at the deadline.
		for (String s; (s = bean.getText(all.length())) != null && System.currentTimeMillis() < end; Thread.sleep(100))
			all.append(s);
		return all.toString();
	}

	@Test
	public void pingAndTraceGiveTheirOutput() throws Exception {
		PingAndTrace bean = (PingAndTrace) new InitialContext().lookup("PingAndTrace");
		bean.ping("127.0.0.1", 2);
		assertTrue(output(bean).contains("2 packets transmitted"));
		bean.trace("127.0.0.1");
		assertTrue(output(bean).contains("traceroute to 127.0.0.1"));
	}

	@Test
	public void cancelStopsAPingWithoutCount() throws Exception {
		PingAndTrace bean = (PingAndTrace) new InitialContext().lookup("PingAndTrace");
		// A count of 0 starts a ping that does not stop by itself, so only cancel ends it. After
		// the remaining output is drained, getText answers null even for the largest offset.
		bean.ping("127.0.0.1", 0);
		Thread.sleep(1500);
		bean.cancel();
		output(bean);
		assertNull(bean.getText(Integer.MAX_VALUE));
	}
}
