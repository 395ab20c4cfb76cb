/*
 * Stand-in for a VSAT controller (a device, not rebuilt), written for this project: a small HTTP
 * server answering the endpoints the server calls at a controller's SystemConf Address:HTTPPort.
 * POST /cgi-bin/update.pl keeps the rows it receives, GET /cgi-bin/stopalarms.pl counts its calls,
 * POST /cgi-bin/cindy.pl answers [OK] to hi=hello, GET /cgi-bin/poll.pl (the poller's question)
 * counts its calls and answers pollAnswer, the xml of the controller's events and poll values.
 * Start: java org.jboss.device.ControllerStandIn (port from -Dsatis.controller.port, 8181 by default).
 */
package org.jboss.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ControllerStandIn {

	/** the decoded xml of each update.pl request, in order */
	public final List<String> updates = new CopyOnWriteArrayList<String>();

	public volatile int stopAlarms;

	public volatile int polls;

	/** what poll.pl answers: set, clear and poll elements as the controller posts them to FaultServlet */
	public volatile String pollAnswer = "<root/>";

	private final HttpServer http;

	public ControllerStandIn(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/cgi-bin/update.pl", ex -> {
			String body = read(ex);
			updates.add(URLDecoder.decode(body.startsWith("xml=") ? body.substring(4) : body, "UTF-8"));
			answer(ex, "OK\n");
		});
		http.createContext("/cgi-bin/stopalarms.pl", ex -> {
			stopAlarms++;
			answer(ex, "OK\n");
		});
		http.createContext("/cgi-bin/poll.pl", ex -> {
			polls++;
			answer(ex, pollAnswer);
		});
		http.createContext("/cgi-bin/cindy.pl", ex -> answer(ex, read(ex).contains("hi=hello") ? "[OK]\n" : "[ERR]\n"));
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private static String read(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(out);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		ControllerStandIn c = new ControllerStandIn(Integer.getInteger("satis.controller.port", 8181));
		System.out.println("controller stand-in on 127.0.0.1:" + c.getPort());
	}
}
