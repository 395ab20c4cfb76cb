/*
 * Stand-in for JBoss AS 5's local-tx data source (java:/MonitoringDS), written for this project.
 * Inside an active JTA transaction every getConnection() returns the one connection of that
 * transaction (Hibernate and plain JDBC see each other's rows); it is committed or rolled back
 * when the transaction ends. Outside a transaction it hands out pooled auto-commit connections.
 */
package org.jboss.resource;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;

import org.jboss.logging.Logger;

public class TxDataSource implements DataSource {
	private static Logger log = Logger.getLogger(TxDataSource.class);

	private final DataSource pool;
	private final TransactionManager tm;
	private final TransactionSynchronizationRegistry registry;

	public TxDataSource(DataSource pool, TransactionManager tm, TransactionSynchronizationRegistry registry) {
		this.pool = pool;
		this.tm = tm;
		this.registry = registry;
	}

	public Connection getConnection() throws SQLException {
		Transaction tx;
		try {
			tx = tm.getTransaction();
			if (tx == null || tx.getStatus() != Status.STATUS_ACTIVE)
				return pool.getConnection();
		} catch (SystemException e) {
			throw new SQLException(e);
		}
		Connection shared = (Connection) registry.getResource(this);
		if (shared == null) {
			final Connection physical = pool.getConnection();
			physical.setAutoCommit(false);
			shared = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
					new Class[] { Connection.class }, new Managed(physical));
			registry.putResource(this, shared);
			registry.registerInterposedSynchronization(new Synchronization() {
				public void beforeCompletion() {
				}

				public void afterCompletion(int status) {
					try {
						if (status == Status.STATUS_COMMITTED)
							physical.commit();
						else
							physical.rollback();
					} catch (SQLException e) {
						log.error("completing the JDBC work of a transaction failed", e);
					} finally {
						try {
							physical.setAutoCommit(true);
							physical.close();
						} catch (SQLException e) {
							log.warn(e);
						}
					}
				}
			});
		}
		return shared;
	}

	/**
	 * The transaction owns the connection: close, commit, rollback and auto-commit changes by
	 * the user are ignored.
	 */
	private static class Managed implements InvocationHandler {
		private final Connection physical;

		Managed(Connection physical) {
			this.physical = physical;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			// commit, setAutoCommit and a rollback without arguments are dropped silently, whereas
			// on a plain java.sql.Connection they act; rollback to a Savepoint passes through to
			// the physical connection.
			if (name.equals("close") || name.equals("commit") || name.equals("rollback") && method.getParameterCount() == 0
					|| name.equals("setAutoCommit"))
				return null;
			// isClosed stays false even after close, while a java.sql.Connection reports true once
			// it is closed.
			if (name.equals("isClosed"))
				return Boolean.FALSE;
			try {
				return method.invoke(physical, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	/**
	 * The user name and password are ignored, while DataSource.getConnection(user, password) is
	 * meant to connect as that user.
	 */
	public Connection getConnection(String username, String password) throws SQLException {
		return getConnection();
	}

	public PrintWriter getLogWriter() throws SQLException { return pool.getLogWriter(); }
	public void setLogWriter(PrintWriter out) throws SQLException { pool.setLogWriter(out); }
	public void setLoginTimeout(int seconds) throws SQLException { pool.setLoginTimeout(seconds); }
	public int getLoginTimeout() throws SQLException { return pool.getLoginTimeout(); }
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException { return pool.getParentLogger(); }
	public <T> T unwrap(Class<T> iface) throws SQLException { return pool.unwrap(iface); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return pool.isWrapperFor(iface); }
}
