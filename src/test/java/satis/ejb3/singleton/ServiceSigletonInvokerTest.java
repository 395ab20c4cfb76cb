/*
 * Calls an operation of a running service by its JMX object name through the
 * ServiceSigletonInvoker bean, passing the arguments together with their type names as strings.
 */
package satis.ejb3.singleton;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceSigletonInvokerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void invokesAnOperationOfAStartedService() throws Throwable {
		ServiceSigletonInvoker invoker = (ServiceSigletonInvoker) new InitialContext().lookup("ServiceSigletonInvoker");
		// The signature array names the primitive long for getState, and the 7L is boxed inside
		// the Object array.
		Map<?, ?> state = (Map<?, ?>) invoker.invoke("satis:service=ControllerUpdaterService", "getState",
				new Object[] { 7L }, new String[] { "long" });
		// getState answers a map whose 'state' entry is a list. Its first element is the updater's
		// state text for the argument 7.
		assertEquals("Updating stopped", ((List<?>) state.get("state")).get(0));
	}
}
