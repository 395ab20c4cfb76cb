package org.jboss;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Starts the server (org.jboss.Main) once per test JVM, on an emptied database (the one
 * satis.db.url names) that the start initialises (-Dsatis.InitDB=true -Dsatis.InitData=true).
 */
public class TestServer {
	private static boolean started = false;

	/** The base URL of the servlets. */
	public static final String HTTP = "http://127.0.0.1:" + Integer.getInteger("satis.http.port", 8080);

	public static synchronized void start() throws Exception {
		if (started)
			return;
		String url = System.getProperty("satis.db.url", "jdbc:mariadb://localhost:3306/monitoring");
		String database = url.substring(url.lastIndexOf('/') + 1);
		try (Connection c = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1), "satis", "satis");
				Statement st = c.createStatement()) {
			st.executeUpdate("DROP DATABASE IF EXISTS " + database);
			st.executeUpdate("CREATE DATABASE " + database);
		}
		System.setProperty("satis.InitDB", "true");
		System.setProperty("satis.InitData", "true");
		Main.start();
		started = true;
	}

	/** Runs each statement on java:/MonitoringDS. */
	public static void exec(String... sql) throws Exception {
		try (Connection c = ((DataSource) new InitialContext().lookup("java:/MonitoringDS")).getConnection();
				Statement st = c.createStatement()) {
			for (String s : sql)
				st.executeUpdate(s);
		}
	}

	/** Runs one statement on java:/MonitoringDS, the values given as its parameters. */
	public static void update(String sql, Object... values) throws Exception {
		try (Connection c = ((DataSource) new InitialContext().lookup("java:/MonitoringDS")).getConnection();
				PreparedStatement st = prepare(c, sql, values)) {
			st.executeUpdate();
		}
	}

	/** The first column of the first row, or null; the values are the query's parameters. */
	public static String query(String sql, Object... values) throws Exception {
		try (Connection c = ((DataSource) new InitialContext().lookup("java:/MonitoringDS")).getConnection();
				PreparedStatement st = prepare(c, sql, values); ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... values) throws Exception {
		PreparedStatement st = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			st.setObject(i + 1, values[i]);
		return st;
	}

	/** Logs in as root with the password of conf/pwd.txt. */
	public static void loginRoot() throws Exception {
		Main.login("root", Files.readAllLines(new File(Main.getServerHome(), "conf/pwd.txt").toPath()).get(0));
	}
}
