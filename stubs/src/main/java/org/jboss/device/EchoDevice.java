/*
 * Stand-in for a device's raw TCP side (a device, not rebuilt), written for this project: a
 * terminal port (SystemConf Address:TCPPort) or a controller's port 22. Every byte a connection
 * sends comes back on it. Start: java org.jboss.device.EchoDevice (port from
 * -Dsatis.echo.port, 2323 by default).
 */
package org.jboss.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoDevice {

	private final ServerSocket server;

	public EchoDevice(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::accept, "EchoDevice(" + getPort() + ")");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> echo(s), "EchoDevice connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void echo(Socket s) {
		try (Socket socket = s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// the connection ends
		}
	}

	public static void main(String[] args) throws Exception {
		EchoDevice d = new EchoDevice(Integer.getInteger("satis.echo.port", 2323));
		System.out.println("echo device on 127.0.0.1:" + d.getPort());
		Thread.currentThread().join();
	}
}
