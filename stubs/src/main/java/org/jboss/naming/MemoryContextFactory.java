/*
 * Stand-in for JBoss AS 5's naming service (JNP), written for this project: one in-memory
 * namespace shared by the whole JVM, reached through new InitialContext() (jndi.properties).
 * Names are kept whole ("java:/MonitoringDS", "UserTransaction", a bean's binding); there are
 * no subcontexts.
 */
package org.jboss.naming;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class MemoryContextFactory implements InitialContextFactory {

	/**
	 * A bound value that makes a new object at each lookup (a stateful bean).
	 */
	public interface Factory {
		Object create() throws NamingException;
	}

	/**
	 * One static map serves every context, so the environment given to getInitialContext, a
	 * provider URL included, selects no other namespace.
	 */
	private static final Map<String, Object> names = new ConcurrentHashMap<String, Object>();

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return new MemoryContext(environment);
	}

	static class MemoryContext implements Context {
		private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

		MemoryContext(Hashtable<?, ?> environment) {
			if (environment != null)
				this.environment.putAll(environment);
		}

		/**
		 * An empty name is looked up like any other and fails unless it is bound, whereas
		 * Context.lookup returns a new instance of the context for an empty name.
		 */
		public Object lookup(String name) throws NamingException {
			Object value = names.get(name);
			if (value == null)
				throw new NameNotFoundException(name + " not bound");
			if (value instanceof Factory)
				return ((Factory) value).create();
			return value;
		}

		public void bind(String name, Object obj) throws NamingException {
			if (names.putIfAbsent(name, obj) != null)
				throw new NameAlreadyBoundException(name);
		}

		public void rebind(String name, Object obj) {
			names.put(name, obj);
		}

		public void unbind(String name) {
			names.remove(name);
		}

		public void rename(String oldName, String newName) throws NamingException {
			bind(newName, lookup(oldName));
			unbind(oldName);
		}

		public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
		public void bind(Name name, Object obj) throws NamingException { bind(name.toString(), obj); }
		public void rebind(Name name, Object obj) { rebind(name.toString(), obj); }
		public void unbind(Name name) { unbind(name.toString()); }
		public void rename(Name oldName, Name newName) throws NamingException { rename(oldName.toString(), newName.toString()); }
		public Object lookupLink(String name) throws NamingException { return lookup(name); }
		public Object lookupLink(Name name) throws NamingException { return lookup(name); }

		public NameParser getNameParser(String name) {
			return new NameParser() {
				public Name parse(String n) throws NamingException {
					return new CompositeName(n);
				}
			};
		}

		public NameParser getNameParser(Name name) { return getNameParser(name.toString()); }
		public String getNameInNamespace() { return ""; }
		public Name composeName(Name name, Name prefix) throws NamingException { return ((Name) prefix.clone()).addAll(name); }
		public String composeName(String name, String prefix) { return prefix.length() == 0 ? name : prefix + "/" + name; }
		public Object addToEnvironment(String propName, Object propVal) { return environment.put(propName, propVal); }
		public Object removeFromEnvironment(String propName) { return environment.remove(propName); }
		public Hashtable<?, ?> getEnvironment() { return environment; }
		public void close() { }

		/**
		 * Listing throws here, unlike a JNDI provider, which enumerates the bindings of a context.
		 */
		public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public void destroySubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
		public Context createSubcontext(String name) throws NamingException { throw new OperationNotSupportedException(); }
		public Context createSubcontext(Name name) throws NamingException { throw new OperationNotSupportedException(); }
	}
}
