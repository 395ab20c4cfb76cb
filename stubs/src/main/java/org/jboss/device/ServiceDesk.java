/*
 * Stand-in for the service desk that test.Test logs in to (servicedesk.example:8080), an outside
 * server, written for this project from the calls test.Test makes and nothing more: the login page
 * (login and password in the query) answers with a session cookie "JSESSIONID=<id>; Path=/fx", the
 * published page answers with a body when the request carries that cookie, and 403 without it.
 * It listens on 127.0.0.1:8080; the run of test.Test points the host name there with
 * -Djdk.net.hosts.file=stubs/servicedesk.hosts.
 */
package org.jboss.device;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.jboss.logging.Logger;

public class ServiceDesk extends AbstractHandler {
	private static Logger log = Logger.getLogger(ServiceDesk.class);

	public static final String LOGIN = "/fx/sd/fx/sd/$sd/ru.naumen.sd.ui.login_jsp";
	public static final String PAGE = "/fx/sd/ru.naumen.sd.published_jsp";

	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 8080));
		server.setHandler(new ServiceDesk());
		server.start();
		log.info("Service desk stand-in on http://127.0.0.1:8080");
		server.join();
	}

	@Override
	public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
		base.setHandled(true);
		String body;
		if (LOGIN.equals(target) && request.getParameter("login") != null && request.getParameter("password") != null) {
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.add(id);
			response.setHeader("Set-Cookie", "JSESSIONID=" + id + "; Path=/fx");
			body = "<html><body>Logged in: " + request.getParameter("login") + "</body></html>";
		} else if (PAGE.equals(target)) {
			if (!sessions.contains(session(request))) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			body = "<html><body>Published page " + request.getParameter("uuid") + "</body></html>";
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		log.info(target + " -> " + body);
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().print(body);
	}

	private static String session(HttpServletRequest request) {
		if (request.getCookies() != null) {
			for (Cookie c : request.getCookies()) {
				if ("JSESSIONID".equals(c.getName())) {
					return c.getValue();
				}
			}
		}
		return null;
	}
}
