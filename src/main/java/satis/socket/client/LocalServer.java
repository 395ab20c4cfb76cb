package satis.socket.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;

import org.jboss.logging.Logger;

import satis.socket.Operation;
import satis.socket.Result;

/**
 * Client side of the socket tunnel (satis.socket.Servlet): a local TCP listener for one
 * connection (the terminal program's), which opens the device through the servlet and pumps the
 * bytes with its write and read actions. The url is the servlet's, with the user's name and
 * password as its user info (http://user:password@host:port/socket/op).
 */
public class LocalServer {
	private static final Logger log = Logger.getLogger(LocalServer.class);

	// a new write request answers the servlet's ping (every 10 s) with a pong
	private static final long PONG = 5000;

	String host = null;
	int port = -1;
	Long id = null;
	boolean isController = true;
	String url;
	Process pr = null;

	ServerSocket server = null;
	Socket local = null;
	String sid = null;
	boolean stopped = false;

	public LocalServer(String host, int port, String url) {
		this.host = host;
		this.port = port;
		this.url = url;
	}

	public LocalServer(Long id, String url, boolean isController) {
		this.id = id;
		this.url = url;
		this.isController = isController;
	}

	public void setPr(Process pr) {
		this.pr = pr;
	}

	/**
	 * Starts listening on a free local port; returns it, or -1.
	 */
	public int start() {
		try {
			server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			log.error("can't start local server", e);
			return -1;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					local = server.accept();
					server.close();
					sid = open();
					Thread reader = new Thread(new Runnable() {
						public void run() {
							read();
						}
					}, "LocalServer read " + sid);
					reader.setDaemon(true);
					reader.start();
					write();
				} catch (Exception e) {
					stop(e);
				}
			}
		}, "LocalServer " + server.getLocalPort());
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public synchronized void stop(Exception e) {
		if (stopped)
			return;
		stopped = true;
		if (e != null)
			log.warn("local server stopped", e);
		try {
			server.close();
		} catch (Exception e1) {
		}
		if (local != null)
			try {
				local.close();
			} catch (Exception e1) {
			}
		if (sid != null) {
			Operation close = new Operation();
			close.name = "close";
			try {
				method(close, "s");
			} catch (Exception e1) {
				log.debug("close " + sid, e1);
			}
		}
		if (pr != null)
			pr.destroy();
	}

	private String open() throws Exception {
		Operation op = new Operation();
		if (id == null) {
			op.name = "ServerCreate";
			op.argstype = new String[] { "java.lang.String", "java.lang.Integer" };
			op.args = new Object[] { host, Integer.valueOf(port) };
		} else {
			op.name = isController ? "ServerCreateS" : "ServerCreateT";
			op.argstype = new String[] { "java.lang.Long" };
			op.args = new Object[] { id };
		}
		Result r = method(op, null);
		if (r.ex != null)
			throw r.ex instanceof Exception ? (Exception) r.ex : new IOException(r.ex);
		return (String) r.val;
	}

	private HttpURLConnection connect(String action) throws IOException {
		URL u = new URL(url);
		HttpURLConnection http = (HttpURLConnection) u.openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("action", action);
		if (sid != null)
			http.setRequestProperty("sid", sid);
		if (u.getUserInfo() != null)
			http.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(URLDecoder.decode(u.getUserInfo(), "UTF-8").getBytes("UTF-8")));
		return http;
	}

	private Result method(Operation op, String obj) throws Exception {
		HttpURLConnection http = connect("method");
		if (obj != null)
			http.setRequestProperty("obj", obj);
		ObjectOutputStream out = new ObjectOutputStream(http.getOutputStream());
		out.writeObject(op);
		out.close();
		ObjectInputStream in = new ObjectInputStream(http.getInputStream());
		try {
			return (Result) in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Copies the device's bytes to the local connection, one read request after another (each
	 * ends at the servlet's ping), until the servlet refuses the next one.
	 */
	private void read() {
		try {
			OutputStream out = local.getOutputStream();
			while (!stopped) {
				HttpURLConnection http = connect("read");
				http.getOutputStream().close();
				InputStream in = http.getInputStream();
				byte[] b = new byte[1024];
				int n;
				while ((n = in.read(b)) > 0) {
					out.write(b, 0, n);
					out.flush();
				}
				in.close();
			}
		} catch (Exception e) {
			stop(stopped ? null : e);
		}
	}

	/**
	 * Copies the local connection's bytes to the device, starting a new write request every
	 * PONG ms, until the local connection ends.
	 */
	private void write() throws Exception {
		InputStream in = local.getInputStream();
		local.setSoTimeout(1000);
		while (!stopped) {
			HttpURLConnection http = connect("write");
			http.setChunkedStreamingMode(1024);
			OutputStream out = http.getOutputStream();
			out.write(0); // the accept char
			out.flush();
			long start = System.currentTimeMillis();
			int c = 0;
			while (System.currentTimeMillis() - start < PONG) {
				try {
					c = in.read();
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (c < 0)
					break;
				out.write(c);
				out.flush();
			}
			out.close();
			InputStream res = http.getInputStream();
			int ok = res.read();
			res.close();
			if (ok != 1)
				throw new IOException("write refused: " + ok);
			if (c < 0)
				break;
		}
		stop(null);
	}
}
