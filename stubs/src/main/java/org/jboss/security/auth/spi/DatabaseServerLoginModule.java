/*
 * Stand-in for JBoss's org.jboss.security.auth.spi.DatabaseServerLoginModule, written for this
 * project: picketbox's one builds its roles as java.security.acl.Group, which Java 17 no longer
 * has. A JAAS login module: it reads the user's name and password through the callback handler,
 * checks the password with principalsQuery on the data source dsJndiName, reads the roles with
 * rolesQuery (first column) and at commit puts the identity (createIdentity) and the roles
 * (org.jboss.Main.Role) into the Subject.
 */
package org.jboss.security.auth.spi;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.sql.DataSource;

import org.jboss.Main;
import org.jboss.logging.Logger;
import org.jboss.security.SimplePrincipal;

/**
 * Compares the typed password with the stored one as plain text and reads only dsJndiName,
 * principalsQuery and rolesQuery from the options, unlike the JBoss module, which also honours
 * options such as hashAlgorithm and password-stacking and ignores no shared state; commit then
 * adds each role straight to the Subject's principals, where JBoss puts them inside a group named
 * Roles.
 */
public class DatabaseServerLoginModule implements LoginModule {
	protected Logger log = Logger.getLogger(getClass());
	protected Subject subject;
	protected CallbackHandler callbackHandler;
	protected String dsJndiName;
	protected String principalsQuery;
	protected String rolesQuery;

	private Principal identity;
	private List<Principal> roles = new ArrayList<Principal>();

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		dsJndiName = (String) options.get("dsJndiName");
		principalsQuery = (String) options.get("principalsQuery");
		rolesQuery = (String) options.get("rolesQuery");
	}

	protected Principal createIdentity(String username) throws Exception {
		return new SimplePrincipal(username);
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("User name: ");
		PasswordCallback password = new PasswordCallback("Password: ", false);
		try {
			callbackHandler.handle(new Callback[] { name, password });
		} catch (Exception e) {
			throw new LoginException(e.toString());
		}
		String username = name.getName();
		String given = password.getPassword() == null ? null : new String(password.getPassword());
		try {
			DataSource ds = (DataSource) new InitialContext().lookup(dsJndiName);
			try (Connection c = ds.getConnection()) {
				String expected = null;
				try (PreparedStatement ps = c.prepareStatement(principalsQuery)) {
					ps.setString(1, username);
					try (ResultSet rs = ps.executeQuery()) {
						if (!rs.next())
							throw new FailedLoginException("No matching username found in Principals");
						expected = rs.getString(1);
					}
				}
				if (given == null || !given.equals(expected))
					throw new FailedLoginException("Password Incorrect/Password Required");
				roles.clear();
				try (PreparedStatement ps = c.prepareStatement(rolesQuery)) {
					ps.setString(1, username);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next())
							roles.add(new Main.Role(rs.getString(1)));
					}
				}
			}
			identity = createIdentity(username);
		} catch (LoginException e) {
			throw e;
		} catch (Exception e) {
			log.error("login of " + username + " failed", e);
			throw new LoginException(e.toString());
		}
		return true;
	}

	public boolean commit() {
		subject.getPrincipals().add(identity);
		subject.getPrincipals().addAll(roles);
		return true;
	}

	public boolean abort() {
		identity = null;
		roles.clear();
		return true;
	}

	public boolean logout() {
		subject.getPrincipals().remove(identity);
		subject.getPrincipals().removeAll(roles);
		return true;
	}
}
