/*
 * Forwards calls to a remote invoker looked up under the JNDI name ServiceSigletonInvoker, using
 * ClusterHelper's naming context. Proxies from newProxyInstance turn each interface call into an
 * invoke with the bound service name, method name, arguments and parameter type names. The static
 * invoke does the same for JMX-style calls. The invoker is cached in a static field guarded by
 * sync and cleared after any failed call, so the next call looks it up again.
 */
package satis.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

import satis.ejb3.singleton.ServiceSigletonInvoker;

public class SatisSingletonInvocationHandler implements InvocationHandler{
	private static Logger log = Logger.getLogger(SatisSingletonInvocationHandler.class);
	private String name = null;
	private SatisSingletonInvocationHandler(String name){
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	public static<T> T newProxyInstance(String name, Class<T> interfaceClass){
		// The interface must be visible to the calling thread's context class loader.
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{interfaceClass}, new SatisSingletonInvocationHandler(name));
	}

	public static Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException{
		try{
			// If no invoker can be looked up, the resulting exception is wrapped like any other
			// failure.
			return getInvoker().invoke(name.getCanonicalName(), operationName, params, signature);
		}catch(Throwable e){
			clearInvoker();
			throw new MBeanException(new Exception(e));
		}
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Class[] paramTypes = method.getParameterTypes();
		String[] paramTypeNames = null;
		if (paramTypes != null){
			paramTypeNames = new String[paramTypes.length];
			for (int i = 0; i < paramTypes.length ;i++){
				// Class.getName gives binary names, for example int for int and
				// [Ljava.lang.String; for String[].
				paramTypeNames[i] = paramTypes[i].getName();

			}
		}
		ServiceSigletonInvoker invoker = getInvoker();
		if (invoker == null){
			throw new RuntimeException("Can't load signleton invoker");
		}
		try{
			return invoker.invoke(name, method.getName(), args, paramTypeNames);
		}catch(Throwable e){
			clearInvoker();
			throw e;
		}

	}

	private static void clearInvoker(){
		synchronized(sync){
			cachedInvoker = null;
		}
	}

	private static ServiceSigletonInvoker cachedInvoker = null;
	private static Integer sync = new Integer(0);
	private static ServiceSigletonInvoker getInvoker(){
		synchronized(sync){
			if (cachedInvoker == null){
				try {
					Context ctx = ClusterHelper.getContext();
					// getContext returns null when the naming context cannot be created
					if (ctx != null){
						cachedInvoker = (ServiceSigletonInvoker) ctx.lookup("ServiceSigletonInvoker");
					}
				} catch (NamingException e) {
					e.printStackTrace();
				}
			}
			return cachedInvoker;
		}
	}
}
