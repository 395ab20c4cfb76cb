/*
 * Stand-in for JBoss AS 5's EJB3 container, written for this project: it binds one session bean
 * class under its JNDI names and runs each call as JBoss did for this code - injection of
 * @PersistenceContext and @Resource, container-managed transactions,
 * @RolesAllowed checks, a pool of stateless instances, one instance per lookup of a stateful
 * bean. There is no remote invocation: the proxies are called in this JVM.
 */
package org.jboss.ejb3;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBAccessException;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.NoSuchEJBException;
import javax.ejb.Remote;
import javax.ejb.Remove;
import javax.ejb.SessionContext;
import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.jboss.Main;
import org.jboss.ejb3.annotation.LocalBinding;
import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.logging.Logger;
import org.jboss.naming.MemoryContextFactory;
import org.jboss.security.SecurityAssociation;

public class BeanContainer {
	private static Logger log = Logger.getLogger(BeanContainer.class);

	private final Class<?> beanClass;
	private final boolean stateful;
	private final boolean beanManaged;
	private final TransactionManager tm;
	private final UserTransaction ut;
	private final EntityManager manager;
	private final ConcurrentLinkedQueue<Object> pool = new ConcurrentLinkedQueue<Object>();

	public BeanContainer(Class<?> beanClass, TransactionManager tm, UserTransaction ut, EntityManager manager) {
		this.beanClass = beanClass;
		this.stateful = beanClass.isAnnotationPresent(Stateful.class);
		TransactionManagement tmType = beanClass.getAnnotation(TransactionManagement.class);
		this.beanManaged = tmType != null && tmType.value() == TransactionManagementType.BEAN;
		this.tm = tm;
		this.ut = ut;
		this.manager = manager;
	}

	/**
	 * Binds a proxy of the remote interfaces under each remote binding and one of the local
	 * interfaces under each local binding; returns the names bound.
	 */
	public List<String> deploy(Context ctx) throws NamingException {
		Set<Class<?>> remote = interfaces(Remote.class);
		Set<Class<?>> local = interfaces(Local.class);
		if (remote.isEmpty() && local.isEmpty())
			local.addAll(Arrays.asList(beanClass.getInterfaces()));
		List<String> remoteNames = new ArrayList<String>();
		RemoteBindings bindings = beanClass.getAnnotation(RemoteBindings.class);
		if (bindings != null)
			for (RemoteBinding b : bindings.value())
				remoteNames.add(b.jndiBinding());
		RemoteBinding binding = beanClass.getAnnotation(RemoteBinding.class);
		if (binding != null)
			remoteNames.add(binding.jndiBinding());
		List<String> localNames = new ArrayList<String>();
		LocalBinding localBinding = beanClass.getAnnotation(LocalBinding.class);
		if (localBinding != null)
			localNames.add(localBinding.jndiBinding());
		String ejbName = stateful ? beanClass.getAnnotation(Stateful.class).name() : beanClass.getAnnotation(Stateless.class).name();
		if (ejbName.length() == 0)
			ejbName = beanClass.getSimpleName();
		if (remoteNames.isEmpty() && !remote.isEmpty())
			remoteNames.add(ejbName + "/remote");
		if (localNames.isEmpty() && !local.isEmpty())
			localNames.add(ejbName + "/local");
		List<String> bound = new ArrayList<String>();
		bind(ctx, remoteNames, remote, bound);
		bind(ctx, localNames, local, bound);
		return bound;
	}

	private Set<Class<?>> interfaces(Class<? extends Annotation> kind) {
		Set<Class<?>> result = new LinkedHashSet<Class<?>>();
		Annotation a = beanClass.getAnnotation(kind);
		if (a != null)
			for (Class<?> i : kind == Remote.class ? ((Remote) a).value() : ((Local) a).value())
				result.add(i);
		for (Class<?> i : beanClass.getInterfaces())
			if (i.isAnnotationPresent(kind))
				result.add(i);
		return result;
	}

	private void bind(Context ctx, List<String> names, Set<Class<?>> ifaces, List<String> bound) throws NamingException {
		if (ifaces.isEmpty())
			return;
		final Class<?>[] types = ifaces.toArray(new Class<?>[0]);
		Object value;
		if (stateful) {
			value = new MemoryContextFactory.Factory() {
				public Object create() throws NamingException {
					try {
						return proxy(types, newInstance());
					} catch (Exception e) {
						NamingException ne = new NamingException("cannot create " + beanClass.getName());
						ne.setRootCause(e);
						throw ne;
					}
				}
			};
		} else {
			value = proxy(types, null);
		}
		for (String name : names) {
			ctx.rebind(name, value);
			bound.add(name);
		}
	}

	private Object proxy(Class<?>[] types, final Object instance) {
		return Proxy.newProxyInstance(beanClass.getClassLoader(), types, new InvocationHandler() {
			private boolean removed = false;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					if (method.getName().equals("equals"))
						return proxy == args[0];
					if (method.getName().equals("hashCode"))
						return System.identityHashCode(proxy);
					return beanClass.getName() + "@proxy";
				}
				if (removed)
					throw new NoSuchEJBException(beanClass.getName() + " was removed");
				Method target = beanClass.getMethod(method.getName(), method.getParameterTypes());
				checkSecurity(target);
				Object bean = instance != null ? instance : pool.poll();
				if (bean == null)
					bean = newInstance();
				try {
					return beanManaged ? callBeanManaged(bean, target, args) : callInTransaction(bean, target, args);
				} finally {
					// The instance goes back to the pool even when the call ended in a
					// RuntimeException or Error, whereas an EJB container discards an instance
					// after such a system exception.
					if (instance == null)
						pool.offer(bean);
					else if (target.isAnnotationPresent(Remove.class))
						removed = true;
				}
			}
		});
	}

	private void checkSecurity(Method target) {
		if (target.isAnnotationPresent(PermitAll.class))
			return;
		// @DenyAll is not read, so a method marked with it is checked only against a class-level
		// @RolesAllowed, or not at all, unlike an EJB container, which refuses every call to it.
		RolesAllowed allowed = target.getAnnotation(RolesAllowed.class);
		if (allowed == null)
			allowed = beanClass.getAnnotation(RolesAllowed.class);
		if (allowed == null)
			return;
		Set<String> roles = Main.getCallerRoles();
		for (String role : allowed.value())
			if (roles.contains(role))
				return;
		throw new EJBAccessException("Caller unauthorized: " + beanClass.getSimpleName() + "." + target.getName());
	}

	private static Object call(Object bean, Method target, Object[] args) throws Throwable {
		try {
			return target.invoke(bean, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * A bean-managed bean runs apart from its caller's transaction, suspended meanwhile, and a
	 * transaction that its call leaves open is rolled back (EJB 3.0, 13.6.1 and 13.6.3).
	 */
	private Object callBeanManaged(Object bean, Method target, Object[] args) throws Throwable {
		Transaction suspended = tm.getTransaction() != null ? tm.suspend() : null;
		try {
			return call(bean, target, args);
		} finally {
			// A bean-managed stateful bean's open transaction is rolled back here too, whereas EJB
			// lets a stateful bean keep it across calls; for a stateless bean an EJB container
			// would also throw to the caller, which this stub does not.
			if (tm.getTransaction() != null)
				tm.rollback();
			if (suspended != null)
				tm.resume(suspended);
		}
	}

	private Object callInTransaction(Object bean, Method target, Object[] args) throws Throwable {
		TransactionAttribute ta = target.getAnnotation(TransactionAttribute.class);
		if (ta == null)
			ta = beanClass.getAnnotation(TransactionAttribute.class);
		// Only NEVER is treated apart from REQUIRED: MANDATORY, SUPPORTS, NOT_SUPPORTED and
		// REQUIRES_NEW all join the caller's transaction or begin one. An EJB container instead
		// throws for MANDATORY when there is no transaction, begins none for SUPPORTS, suspends
		// the caller's for NOT_SUPPORTED, and suspends it and begins a new one for REQUIRES_NEW.
		TransactionAttributeType type = ta == null ? TransactionAttributeType.REQUIRED : ta.value();
		Transaction current = tm.getTransaction();
		boolean own = false;
		if (type == TransactionAttributeType.NEVER) {
			if (current != null)
				throw new EJBException("transaction not allowed: " + target.getName());
		} else if (current == null) {
			tm.begin();
			own = true;
		}
		try {
			return call(bean, target, args);
		} catch (Throwable t) {
			if (t instanceof RuntimeException || t instanceof Error) {
				if (own)
					tm.rollback();
				else if (tm.getTransaction() != null)
					tm.setRollbackOnly();
				own = false;
			}
			// A RuntimeException or Error reaches the caller as thrown, whereas an EJB container
			// wraps such a system exception in an EJBException for a local caller.
			throw t;
		} finally {
			if (own) {
				if (tm.getStatus() == Status.STATUS_MARKED_ROLLBACK)
					tm.rollback();
				else
					tm.commit();
			}
		}
	}

	private Object newInstance() throws Exception {
		Object bean = beanClass.getDeclaredConstructor().newInstance();
		SessionContext sessionContext = sessionContext();
		for (Class<?> c = beanClass; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Object value = injected(f, f.getType(), sessionContext);
				if (value != null) {
					f.setAccessible(true);
					f.set(bean, value);
				}
			}
			for (Method m : c.getDeclaredMethods()) {
				if (m.getParameterCount() != 1)
					continue;
				Object value = injected(m, m.getParameterTypes()[0], sessionContext);
				if (value != null) {
					m.setAccessible(true);
					m.invoke(bean, value);
				}
			}
		}
		return bean;
	}

	private Object injected(AccessibleObject member, Class<?> type, SessionContext sessionContext) {
		if (member.isAnnotationPresent(PersistenceContext.class))
			return manager;
		if (!member.isAnnotationPresent(Resource.class))
			return null;
		if (type.isAssignableFrom(SessionContext.class))
			return sessionContext;
		if (type == UserTransaction.class)
			return ut;
		return null;
	}

	/**
	 * The session context of this bean: its caller, its roles and its UserTransaction.
	 */
	private SessionContext sessionContext() {
		return (SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
				new Class[] { SessionContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("getCallerPrincipal")) {
							Principal p = SecurityAssociation.getCallerPrincipal();
							if (p == null)
								throw new IllegalStateException("no caller");
							return p;
						}
						if (name.equals("isCallerInRole"))
							return Main.getCallerRoles().contains(args[0]);
						if (name.equals("getUserTransaction")) {
							if (!beanManaged)
								throw new IllegalStateException("container-managed transactions");
							return ut;
						}
						if (name.equals("toString"))
							return "SessionContext of " + beanClass.getName();
						if (name.equals("hashCode"))
							return System.identityHashCode(proxy);
						if (name.equals("equals"))
							return proxy == args[0];
						throw new UnsupportedOperationException(name);
					}
				});
	}
}
