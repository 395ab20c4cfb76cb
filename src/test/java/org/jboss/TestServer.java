package org.jboss;

/**
 * Starts the server (org.jboss.Main) once per test JVM.
 */
public class TestServer {
	public static synchronized void start() throws Exception {
		Main.start();
	}
}
