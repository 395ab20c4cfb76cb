/*
 * Stand-in for JBoss AS 5 (which does not run on Java 17), written for this project: the start
 * of the server. It does for this code what JBoss did and nothing more - MBeanServer "jboss" with
 * jboss.system:type=ServerConfig, the in-memory JNDI, Narayana's transaction manager, the
 * MariaDB data source java:/MonitoringDS, the session beans, the MBean services of
 * server/deploy/satis-service.xml (started when the beans are bound), and the servlets of
 * server/deploy/web.xml on Jetty.
 *
 * Main.login(user, password) is the client side of JBoss's security for code in this JVM.
 *
 * Settings (system properties): satis.db.url, satis.db.user, satis.db.password, satis.http.port,
 * satis.server.home, DBVersion (default MySQL), dimensionFile (default the URL of conf/dimension.xml),
 * satis.snmptrapaddres and satis.url (default 127.0.0.1).
 */
package org.jboss;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ejb.Stateful;
import javax.ejb.Stateless;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

import org.eclipse.jetty.jaas.JAASLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jboss.ejb3.BeanContainer;
import org.jboss.logging.Logger;
import org.jboss.resource.TxDataSource;
import org.jboss.security.SecurityAssociation;
import org.jboss.security.SecurityContext;
import org.jboss.security.SecurityContextAssociation;
import org.jboss.security.SecurityContextFactory;
import org.jboss.system.ServiceDeployer;
import org.mariadb.jdbc.MariaDbPoolDataSource;

import satis.security.Callback.LanguageCalback;

import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionSynchronizationRegistryImple;

/**
 * Boots in one JVM the services JBoss provided: an MBean server, JNDI bindings for the transaction
 * manager, the data source and a transaction-scoped EntityManager, then the session beans, the
 * MBean services of the deploy descriptor and a Jetty web app with JAAS login, while stop() shuts
 * down Jetty, the services and the connection pool. Unlike JBoss's org.jboss.Main, main ignores
 * its command-line arguments (such as -c or -b) and takes every setting from system properties.
 */
public class Main {
	private static Logger log = Logger.getLogger(Main.class);

	/**
	 * A role of the caller, kept in the Subject of a login beside the caller's principal.
	 */
	public static class Role implements Principal, Serializable {
		private static final long serialVersionUID = 1L;
		private final String name;

		public Role(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean equals(Object obj) {
			return obj instanceof Role && name.equals(((Role) obj).name);
		}

		public int hashCode() {
			return name.hashCode();
		}
	}

	/**
	 * Only ServerHomeLocation is exposed; JBoss's ServerConfig MBean also has attributes such as
	 * ServerName and ServerHomeDir, and reading those through this MBean server fails with
	 * AttributeNotFoundException.
	 */
	public interface ServerConfigMBean {
		URL getServerHomeLocation();
	}

	public static class ServerConfig implements ServerConfigMBean {
		private final URL home;

		ServerConfig(URL home) {
			this.home = home;
		}

		public URL getServerHomeLocation() {
			return home;
		}
	}

	public interface JaasSecurityManagerMBean {
		void flushAuthenticationCache(String securityDomain);
	}

	/** jboss.security:service=JaasSecurityManager: the login keeps no cache, so nothing to flush. */
	public static class JaasSecurityManager implements JaasSecurityManagerMBean {
		public void flushAuthenticationCache(String securityDomain) {
		}
	}

	private static boolean started = false;
	private static ServiceDeployer services;
	private static Server jetty;
	private static MariaDbPoolDataSource pool;

	public static File getServerHome() {
		return new File(System.getProperty("satis.server.home", "server")).getAbsoluteFile();
	}

	public static synchronized void start() throws Exception {
		if (started)
			return;
		File home = getServerHome();
		if (System.getProperty("DBVersion") == null)
			System.setProperty("DBVersion", "MySQL");
		if (System.getProperty("satis.snmptrapaddres") == null)
			System.setProperty("satis.snmptrapaddres", "127.0.0.1");
		if (System.getProperty("satis.url") == null)
			System.setProperty("satis.url", "127.0.0.1");
		if (System.getProperty("dimensionFile") == null)
			System.setProperty("dimensionFile", new File(home, "conf/dimension.xml").toURI().toString());
		if (System.getProperty("ObjectStoreEnvironmentBean.objectStoreDir") == null)
			System.setProperty("ObjectStoreEnvironmentBean.objectStoreDir", new File(home, "data/tx-object-store").getPath());
		SecurityAssociation.setServer();
		if (System.getProperty("java.security.auth.login.config") == null)
			System.setProperty("java.security.auth.login.config", new File(home, "conf/login.config").getPath());

		MBeanServer server = MBeanServerFactory.createMBeanServer("jboss");
		URL homeUrl = home.toURI().toURL();
		server.registerMBean(new StandardMBean(new ServerConfig(homeUrl), ServerConfigMBean.class),
				new ObjectName("jboss.system:type=ServerConfig"));
		server.registerMBean(new StandardMBean(new JaasSecurityManager(), JaasSecurityManagerMBean.class),
				new ObjectName("jboss.security:service=JaasSecurityManager"));

		Context ctx = new InitialContext();
		TransactionManager tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
		UserTransaction ut = com.arjuna.ats.jta.UserTransaction.userTransaction();
		TransactionSynchronizationRegistry registry = new TransactionSynchronizationRegistryImple();
		ctx.rebind("java:/TransactionManager", tm);
		ctx.rebind("UserTransaction", ut);
		ctx.rebind("java:comp/UserTransaction", ut);
		ctx.rebind("java:comp/TransactionSynchronizationRegistry", registry);

		pool = new MariaDbPoolDataSource();
		String url = System.getProperty("satis.db.url", "jdbc:mariadb://localhost:3306/monitoring");
		pool.setUrl(url + (url.contains("maxPoolSize") ? "" : (url.contains("?") ? "&" : "?") + "maxPoolSize=50"));
		pool.setUser(System.getProperty("satis.db.user", "satis"));
		pool.setPassword(System.getProperty("satis.db.password", "satis"));
		ctx.rebind("java:/MonitoringDS", new TxDataSource(pool, tm, registry));
		log.info("Bound java:/MonitoringDS to " + url);

		SessionFactory persistenceUnit = Persistence.createEntityManagerFactory("monitoringDB").unwrap(SessionFactory.class);
		EntityManager manager = transactionScoped(persistenceUnit, tm);
		ctx.rebind("MonitoringDataManager", manager);
		log.info("Bound the persistence unit monitoringDB at MonitoringDataManager");

		for (Class<?> c : beanClasses()) {
			BeanContainer container = new BeanContainer(c, tm, ut, manager);
			log.info("Deployed bean " + c.getName() + " as " + container.deploy(ctx));
		}

		services = new ServiceDeployer(server);
		File descriptor = new File(home, "deploy/satis-service.xml");
		if (descriptor.exists())
			services.deploy(descriptor);

		int port = Integer.getInteger("satis.http.port", 8080);
		jetty = new Server(port);
		WebAppContext web = new WebAppContext();
		web.setContextPath("/");
		web.setDefaultsDescriptor(null);
		web.setDescriptor(new File(home, "deploy/web.xml").getPath());
		web.setResourceBase(new File(home, "deploy").getPath());
		web.setParentLoaderPriority(true);
		JAASLoginService login = new JAASLoginService("satis");
		login.setLoginModuleName("satis");
		login.setRoleClassNames(new String[] { Role.class.getName() });
		web.getSecurityHandler().setLoginService(login);
		jetty.setHandler(web);
		jetty.start();
		log.info("HTTP on port " + port);
		started = true;
	}

	public static synchronized void stop() {
		if (!started)
			return;
		try {
			jetty.stop();
		} catch (Exception e) {
			log.warn(e);
		}
		services.stop();
		pool.close();
		started = false;
	}

	/**
	 * An EntityManager whose every call goes to the persistence context of the current JTA
	 * transaction; outside a transaction each call gets a new one. close() is the container's.
	 */
	private static EntityManager transactionScoped(final SessionFactory persistenceUnit, final TransactionManager tm) {
		return (EntityManager) Proxy.newProxyInstance(Main.class.getClassLoader(), new Class[] { EntityManager.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getDeclaringClass() == Object.class)
							return method.invoke(this, args);
						// close() returns quietly, whereas the JPA standard has close() on a
						// container-managed EntityManager throw IllegalStateException.
						if (method.getName().equals("close"))
							return null;
						Transaction tx = tm.getTransaction();
						boolean inTransaction = tx != null && tx.getStatus() == Status.STATUS_ACTIVE;
						Session session = inTransaction ? persistenceUnit.getCurrentSession() : persistenceUnit.openSession();
						try {
							Object result = method.invoke(session, args);
							if (!inTransaction && !(result instanceof javax.persistence.Query))
								session.close();
							return result;
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	/**
	 * The client side of JBoss's security: runs the JAAS login "satis" and makes its user and
	 * roles the caller of this thread. The client gives no language.
	 */
	public static void login(String user, String password) throws LoginException {
		login(user, password, null);
	}

	/**
	 * As login(user, password), the client giving its language (null: none).
	 */
	public static void login(final String user, final String password, final String language) throws LoginException {
		LoginContext login = new LoginContext("satis", new CallbackHandler() {
			public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
				for (Callback c : callbacks) {
					if (c instanceof NameCallback)
						((NameCallback) c).setName(user);
					else if (c instanceof PasswordCallback)
						((PasswordCallback) c).setPassword(password == null ? null : password.toCharArray());
					else if (c instanceof LanguageCalback && language != null)
						((LanguageCalback) c).setLanguage(language);
					else
						throw new UnsupportedCallbackException(c);
				}
			}
		});
		login.login();
		Subject subject = login.getSubject();
		Principal caller = null;
		for (Principal p : subject.getPrincipals())
			if (!(p instanceof Role))
				caller = p;
		try {
			SecurityContextAssociation.setSecurityContext(SecurityContextFactory.createSecurityContext(caller, password, subject, "satis"));
		} catch (Exception e) {
			throw new LoginException(e.toString());
		}
	}

	/**
	 * The roles of the caller of this thread, from its login.
	 */
	public static Set<String> getCallerRoles() {
		Set<String> roles = new HashSet<String>();
		SecurityContext sc = SecurityContextAssociation.getSecurityContext();
		Subject subject = sc == null ? null : sc.getUtil().getSubject();
		if (subject != null)
			for (Principal p : subject.getPrincipals(Role.class))
				roles.add(p.getName());
		return roles;
	}

	/**
	 * Every class of this build annotated @Stateless or @Stateful.
	 */
	private static Set<Class<?>> beanClasses() throws Exception {
		Set<String> names = new HashSet<String>();
		File where = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		if (where.isDirectory()) {
			collect(where, "", names);
		} else {
			try (JarFile jar = new JarFile(where)) {
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
					names.add(e.nextElement().getName());
			}
		}
		Set<Class<?>> beans = new java.util.TreeSet<Class<?>>((a, b) -> a.getName().compareTo(b.getName()));
		for (String n : names) {
			if (!n.endsWith(".class") || n.contains("$"))
				continue;
			try {
				Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, Main.class.getClassLoader());
				if (c.isAnnotationPresent(Stateless.class) || c.isAnnotationPresent(Stateful.class))
					beans.add(c);
			} catch (Throwable e) {
				log.debug("skipped " + n, e);
			}
		}
		return beans;
	}

	private static void collect(File dir, String prefix, Set<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collect(f, prefix + f.getName() + "/", names);
			else
				names.add(prefix + f.getName());
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(Main::stop));
		Thread.currentThread().join();
	}
}
