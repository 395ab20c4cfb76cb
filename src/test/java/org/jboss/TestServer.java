package org.jboss;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Starts the server (org.jboss.Main) once per test JVM, on an emptied database that the start
 * initialises (-Dsatis.InitDB=true -Dsatis.InitData=true).
 */
public class TestServer {
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "satis", "satis");
				Statement st = c.createStatement()) {
			st.executeUpdate("DROP DATABASE IF EXISTS monitoring");
			st.executeUpdate("CREATE DATABASE monitoring");
		}
		System.setProperty("satis.InitDB", "true");
		System.setProperty("satis.InitData", "true");
		Main.start();
		started = true;
	}
}
