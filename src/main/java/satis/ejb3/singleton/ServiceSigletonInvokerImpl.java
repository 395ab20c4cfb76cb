/*
 * Exposes a remote stateless EJB that relays operation calls to MBeans on the JBoss MBean server
 * by object name, plus a test method that only logs and returns a fixed string.
 */
package satis.ejb3.singleton;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.ejb3.annotation.Pool;
import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanServerLocator;

@Stateless(name = "ServiceSigletonInvokerImpl")
@Remote({ ServiceSigletonInvoker.class })
@RemoteBindings ({
		@RemoteBinding(jndiBinding = "ServiceSigletonInvokerRemote"),
		@RemoteBinding(jndiBinding = "ServiceSigletonInvoker",invokerName = "SatisInvokerConnector")
})
@TransactionManagement( TransactionManagementType.BEAN )
@Pool(value = "StrictMaxPool", maxSize = 200, timeout = 60000)
public class ServiceSigletonInvokerImpl implements ServiceSigletonInvoker {
	private static Logger log = Logger.getLogger(ServiceSigletonInvokerImpl.class);

	public Object invoke(String name, String method, Object[] args, String[] sign) throws Throwable {
		// The server is looked up again on every call; no reference is cached in the bean.
		MBeanServer server = MBeanServerLocator.locateJBoss();
		// The sign array holds the parameter type names that select the operation and must match
		// args in order; a malformed name or any invocation error reaches the caller.
		return server.invoke(new ObjectName(name), method, args, sign);
	}

	public String test() {
		log.info("do singleton test");
		
		return "test";
	}
}
