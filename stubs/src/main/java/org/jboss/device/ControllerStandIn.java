/*
 * Stand-in for a VSAT controller (a device, not rebuilt), written for this project: a small HTTP
 * server answering the endpoints the server calls at a controller's SystemConf Address:HTTPPort.
 * POST /cgi-bin/update.pl keeps the rows it receives, GET /cgi-bin/stopalarms.pl counts its calls,
 * POST /cgi-bin/cindy.pl answers [OK] to hi=hello, GET /cgi-bin/poll.pl (the poller's question)
 * counts its calls and answers pollAnswer, the xml of the controller's events and poll values
 * (or the text of the file -Dsatis.controller.poll names, read on each request).
 * update.pl?type=upd also keeps each row's Value under NodeID.Name in values; update.pl?type=get
 * answers the same rows with Value and Status (0 when held, -1 when not).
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ControllerStandIn {

	/** the decoded xml of each update.pl request, in order */
	public final List<String> updates = new CopyOnWriteArrayList<String>();

	public volatile int stopAlarms;

	public volatile int polls;

	/** what poll.pl answers: set, clear and poll elements as the controller posts them to FaultServlet */
	public volatile String pollAnswer = "<root/>";

	/** the values held, by "NodeID.Name" */
	public final Map<String, String> values = new ConcurrentHashMap<String, String>();

	private final HttpServer http;

	public ControllerStandIn(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/cgi-bin/update.pl", ex -> {
			String body = read(ex);
			if (rows(ex, body))
				return;
			updates.add(URLDecoder.decode(body.startsWith("xml=") ? body.substring(4) : body, "UTF-8"));
			answer(ex, "OK\n");
		});
		http.createContext("/cgi-bin/stopalarms.pl", ex -> {
			stopAlarms++;
			answer(ex, "OK\n");
		});
		http.createContext("/cgi-bin/poll.pl", ex -> {
			polls++;
			String file = System.getProperty("satis.controller.poll");
			answer(ex, file != null ? Files.readString(Paths.get(file)) : pollAnswer);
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

	/** Keeps the rows of type=upd (false: answered by the caller); answers those of type=get (true). */
	private boolean rows(HttpExchange ex, String body) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		boolean get = query != null && query.contains("type=get");
		Document doc;
		try {
			String xml = URLDecoder.decode(body.startsWith("xml=") ? body.substring(4) : body, "UTF-8");
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			if (get)
				answer(ex, "<data/>");
			return get;
		}
		StringBuilder reply = new StringBuilder("<data>");
		NodeList rows = doc.getElementsByTagName("row");
		for (int i = 0; i < rows.getLength(); i++) {
			String name = col((Element) rows.item(i), "Name"), node = col((Element) rows.item(i), "NodeID");
			if (!get) {
				values.put(node + "." + name, col((Element) rows.item(i), "Value"));
				continue;
			}
			String value = values.get(node + "." + name);
			reply.append("<row><col name=\"Name\">").append(name).append("</col><col name=\"NodeID\">").append(node)
					.append("</col><col name=\"Value\">").append(value == null ? "" : value)
					.append("</col><col name=\"Status\">").append(value == null ? "-1" : "0").append("</col></row>");
		}
		if (get)
			answer(ex, reply.append("</data>").toString());
		return get;
	}

	private static String col(Element row, String name) {
		NodeList cols = row.getElementsByTagName("col");
		for (int i = 0; i < cols.getLength(); i++)
			if (name.equals(((Element) cols.item(i)).getAttribute("name")))
				return cols.item(i).getTextContent();
		return "";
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
