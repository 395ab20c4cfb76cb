/*
 * Sends service calls to the local JBoss MBean server or, when the system property satis.cluster
 * is exactly "true", through the clustered singleton invoker. The flag is read once when the class
 * loads, so changing the property later has no effect. getService and the invoke overloads choose
 * their path by that flag. In cluster mode, getContext builds a naming context aimed at the
 * HA-JNDI port, which getHAPort reads from the local MBean server and caches.
 */
package satis.server;

import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanServerLocator;

public class ClusterHelper {
	private static Logger log = Logger.getLogger(ClusterHelper.class);
	static boolean isCluster = false;
	static{
		String pr = System.getProperty("satis.cluster", "false");
		if (pr != null && pr.equals("true")){
			isCluster = true;
		}
	}

	/**
	 * Returns null when the name is not a valid ObjectName or the local proxy cannot be built; the
	 * cluster path skips that check.
	 */
	public static <T> T getService(String name, Class<T> im){
		if (isCluster){
			return SatisSingletonInvocationHandler.newProxyInstance(name, im);
		}
		MBeanServer server = MBeanServerLocator.locateJBoss();
		try {
			// The final false means the proxy does not also implement NotificationBroadcaster.
			return MBeanServerInvocationHandler.newProxyInstance(server,new ObjectName(name), im, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Context getContext(){
		if (isCluster){
			try{
				Properties p = new Properties();
				p.put("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
				p.put("java.naming.factory.url.pkgs", "jboss.naming:org.jnp.interfaces");
				String haPort = getHAPort();
				// A null port means the HAJNDI MBean could not be read, so no cluster context is
				// built.
				if (haPort == null){
					log.error("HA-JNDI port is not available");
					return null;
				}
				p.put("java.naming.provider.url", haPort);
				return new InitialContext(p);
			}catch (NamingException e) {
				log.error(e);
				return null;
			}
		}else{
			try {
				return new InitialContext();
			} catch (NamingException e) {
				log.error(e);
				return null;
			}
		}
	}

	public static Object invokeLocal(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
		try{
			MBeanServer rmiAdaptor = MBeanServerLocator.locateJBoss();
			return rmiAdaptor.invoke(name , operationName, params, signature);
		}catch(Exception e){
			// Every failure, including a missing MBean, reaches the caller as an MBeanException
			// rather than as its declared type.
			throw new MBeanException(e);
		}
	}

	public static Object invoke(ObjectName name, String operationName, Object[] params, String[] signature, boolean cluster) throws InstanceNotFoundException, MBeanException, ReflectionException {
		// Both the global flag and the caller's argument must be true; otherwise the call stays on
		// the local server.
		if (isCluster && cluster){
			return SatisSingletonInvocationHandler.invoke(name, operationName, params, signature);
		}
		return invokeLocal(name, operationName, params, signature);
	}

	public static Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
		return invoke(name, operationName, params, signature, isCluster);
	}


	private static String HAPort = null;

	/**
	 * The cache is filled only on success, so a failed lookup is tried again on the next call; for
	 * example, a Port attribute of 1100 is cached as "localhost:1100".
	 */
	public static synchronized String getHAPort() {
		if (HAPort != null){
			return HAPort;
		}
		try{
			MBeanServer rmi = MBeanServerLocator.locateJBoss();
			ObjectName name = new ObjectName("jboss:service=HAJNDI");
			HAPort = rmi.getAttribute(name, "Port").toString();
			HAPort = "localhost:" + HAPort;
		}catch(Exception e){
			e.printStackTrace();
		}
		return HAPort;
	}
}
