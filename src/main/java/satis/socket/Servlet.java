/*
 * HTTP servlet that connects clients to sockets held by SocketManeger. A POST with action "method"
 * deserializes an Operation through a class whitelist. It either opens a connection (ServerCreate,
 * ServerCreateT, ServerCreateS) and returns its id, or forwards the operation to an existing
 * connection the caller owns; the answer is written back as a serialized Result. The "write" and
 * "read" actions stream bytes between the HTTP bodies and the connection's streams for at most
 * three minutes per request. A GET lists open connections as links for root users and stops one
 * when an id is given.
 */
package satis.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.NodesConf;
import satis.connection.ToContra;
import satis.monitoring.GeneralOperation;
import satis.server.ServerHelper;
import satis.socket.SocketManeger.InputWrapper;
import satis.socket.SocketManeger.OutputWrapper;
import satis.socket.SocketManeger.ServerWrapper;
import satis.socket.SocketManeger.SocketWrapper;

public class Servlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Equals 180000 ms and limits each write or read request separately.
	 */
	private static final long timeout = 1000 * 60 * 3; // 3 min

	/**
	 * Class names accepted while deserializing an Operation; isOperationClass also accepts arrays
	 * of these.
	 */
	private static final Set<String> OPERATION_CLASSES = new HashSet<String>(Arrays.asList(
			Operation.class.getName(), "java.lang.Object", "java.lang.String", "java.lang.Number",
			"java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
			"java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character"));

	/**
	 * Strips leading '[' characters. For example, "[Ljava.lang.Object;" has i=1, then 'L' and a
	 * trailing ';', giving "java.lang.Object", which is accepted. "[I" has length i+1, so it is
	 * accepted as a primitive array. A non-array name is looked up directly.
	 */
	private static boolean isOperationClass(String name) {
		int i = 0;
		while (i < name.length() && name.charAt(i) == '[')
			i++;
		if (i > 0) {
			if (name.length() == i + 1)
				return true; // array of primitives
			if (name.charAt(i) != 'L' || !name.endsWith(";"))
				return false;
			name = name.substring(i + 1, name.length() - 1);
		}
		return OPERATION_CLASSES.contains(name);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * resolveClass rejects any descriptor outside the whitelist with InvalidClassException before
	 * that class is resolved; a whitelisted object that is not an Operation fails the cast
	 * instead.
	 */
	private Operation readOperation(InputStream input) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(input) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isOperationClass(desc.getName()))
					throw new InvalidClassException(desc.getName(), "unexpected class in operation");
				return super.resolveClass(desc);
			}
		};
		return (Operation) in.readObject();
	}

	/**
	 * Each response gets its own ObjectOutputStream with its own stream header; the caller closes
	 * the underlying stream.
	 */
	private void writeResponse(OutputStream output, Result r) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(output);
		out.writeObject(r);
		out.flush();
	}
	
	/**
	 * Returns [host, port] from the ToContra terminal table. A TCPPort that cannot be parsed (for
	 * example "abc" or null) becomes an UnknownHostException naming the value.
	 */
	private Object[] getConnectionInfoForDev(Long dev) throws Exception {
		ToContra contra = (ToContra) ServerHelper.getBean("ToContra");
		Hashtable<?, ?> addr = contra.getTerminal(dev);
		if (addr != null) {
			String remoteHost = (String) addr.get("Address");
			String tcpport = (String) addr.get("TCPPort");
			Integer remotePort;
			try {
				remotePort = Integer.parseInt(tcpport);
			} catch (Exception exc) {
				throw new UnknownHostException("controller port is invalid: " + tcpport);
			}
			return new Object[] { remoteHost, remotePort };
		} else {
			throw new UnknownHostException("controller address not found");
		}
	}
	
	/**
	 * Runs the lookup inside a user transaction, committed in the finally block even when the
	 * lookup throws; the port is always 22.
	 */
	private Object[] getConnectionInfoForCon(Long dev) throws Exception {
		UserTransaction tx = ServerHelper.getUserTransaction();
		tx.begin();
		try {
			EntityManager em = ServerHelper.getPersistanceManager();
			String ip = GeneralOperation.findControllerIP(dev, em);
			if (ip == null)
				throw new UnknownHostException("controller address not found");					
			int port = 22;
			return new Object[] { ip, new Integer(port) };
		} finally {
			try {
				tx.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Checks in order that the user has a group, that the object exists, and that the user's group
	 * is among the object's groups; only then is the object's name returned.
	 */
	private String getDeviceName(String user, Long devID) throws Exception {
		VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
		String group = proxy.getGroup(user);

		if (group == null)
			throw new IOException("Can't find group for object");
		
		NodesConf n = proxy.getObject(devID);
		if (n == null)
			throw new IOException("Can't find object");
		List<String> groups = proxy.getGroupsForObject(devID);
		if (groups == null || group.length() < 1 || !groups.contains(group))
			throw new IOException("Access denied");
		return n.getName();
	}

	/**
	 * Requires an authenticated user. Creation errors are stored in Result.ex rather than thrown,
	 * so the client receives them in the serialized reply.
	 */
	private void doMethod(String sid, String obj, HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Real method
		String user = req.getRemoteUser();
		if (user == null || user.length() < 1)
			throw new IOException("Please authorize");

		Operation o = null;
		InputStream input = req.getInputStream();
		try {
			o = readOperation(input);
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		// The request body is fully consumed before any response is written.
		input.close();

		Result r = null;
		if (o != null) {
			// The arguments are [address, port] and only root may call this; the connection gets a
			// null device and the name "free_connection".
			if (o.name.equals("ServerCreate")) {
				r = new Result();
				try {
					if (!req.isUserInRole("root"))
						throw new IOException("Access denied");
					// [address, port]
					String id = SocketManeger.getManager().openConnection((String) o.args[0],
							(Integer) o.args[1], null, true, user,
							"free_connection");
					r.val = id;
				} catch (Exception e) {
					e.printStackTrace();
					r.ex = e; // it can be done because all exception must be serializable
				}

			} else if (o.name.equals("ServerCreateT")) {
				r = new Result();
				Long dev = (Long) o.args[0];
				try {
					String name = getDeviceName(user, dev);
					Object[] info = getConnectionInfoForDev(dev);
					
					
					String id = SocketManeger.getManager().openConnection((String) info[0],
							(Integer) info[1], dev, false, user, name);
					r.val = id;
				} catch (Exception e) {
					e.printStackTrace();
					r.ex = e;
				}

			} else if (o.name.equals("ServerCreateS")) {	
				r = new Result();
				Long dev = (Long) o.args[0];
				
				try {
					String name = getDeviceName(user, dev);
					Object[] info = getConnectionInfoForCon(dev);
					String id = SocketManeger.getManager().openConnection((String) info[0],
							(Integer) info[1], dev,	true, user, name);
					r.val = id;
				} catch (Exception e) {
					e.printStackTrace();
					r.ex = e;
				}
			} else if (sid != null && obj != null) {
				ServerWrapper s = SocketManeger.getManager().getWrapper(sid);
				// An unknown sid and one owned by another user get the same "closed" error.
				if (isOwner(s, user)) {
					r = SocketManeger.getManager().invoke(sid, obj, o);
				} else {
					r = new Result();
					r.ex = new ServerSocketException("Connection closed internal");
				}
			} else {
				r = new Result();
				r.ex = new UnsupportedOperationException();
			}
		} else {
			r = new Result();
			r.ex = new UnsupportedOperationException("can't create server socket");
		}
		OutputStream out = resp.getOutputStream();
		writeResponse(out, r);
		out.close();
	}

	// Escape text for safe output inside HTML
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Requires root and a path starting with "/op". If an id parameter is given, that connection
	 * is stopped before listing.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html;charset=UTF-8");
	
		String query = req.getPathInfo();
		if (!query.startsWith("/op")) {
			throw new IOException("invalid request");
		}
		
		if (!req.isUserInRole("root")) {
			throw new IOException("influcent privilegies");
		}
		
		String id = req.getParameter("id");
		if (id!=null) SocketManeger.getManager().stop(id);

		PrintWriter out = resp.getWriter();
		List<String> used = SocketManeger.getManager().usedConnection();
		if (used != null && used.size() > 0) {
			// usedConnection alternates name and id, so ["dev1","7"] gives a link "op?id=7"
			// labelled "dev1".
			for (int i = 0; i < used.size(); i += 2) {
				out.write("<br/>");
				String name = used.get(i);
				id = used.get(i + 1);
				out.write("<a href=\"op?id=" + escapeHtml(id) + "\">");
				out.write(escapeHtml(name));
				out.write("</a>");
			}
		}
		out.flush();
		out.close();
	}

	/**
	 * Dispatches on the "action" header; an unrecognised action sends an empty response.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String query = req.getPathInfo();
		
		String sid = req.getHeader("sid");
		String method = req.getHeader("action");
		String user = req.getRemoteUser();
		if (user == null || user.length() < 1)
			throw new IOException("Please authorize");
		if (method.equals("method")) {
			if (!query.startsWith("/op")) {
				throw new IOException("invalid requst");
			}
			String obj = req.getHeader("obj");
			doMethod(sid, obj, req, resp);
		} else if (method.equals("write") && sid != null) {
			InputStream input = req.getInputStream();
			ServerWrapper s = SocketManeger.getManager().getWrapper(sid);
			if (isOwner(s, user)) {
				OutputWrapper outw = ((SocketWrapper) s).getOut();
				OutputStream output = resp.getOutputStream();			
				write(outw, input, output);
			} else {
				throw new ServerSocketException("Connection closed internal");
			}
		} else if (method.equals("read")) {
			OutputStream output = resp.getOutputStream();
			ServerWrapper s = SocketManeger.getManager().getWrapper(sid); 
			if (isOwner(s, user)) {
				InputWrapper inw = ((SocketWrapper) s).getIn();
				read(inw, output);
			} else {
				throw new ServerSocketException("Connection closed internal");
			}
		}
	}
	
	// A connection is used only by the user who opened it.
	private static boolean isOwner(ServerWrapper s, String user) {
		// A null wrapper fails instanceof, so an unknown sid counts as not owned.
		return s instanceof SocketWrapper && user.equals(((SocketWrapper) s).user);
	}

	/**
	 * Discards the first body byte and passes -2 to the connection. It then copies bytes until the
	 * body ends, a write returns false, or the timeout passes. A final status byte goes to the
	 * client: 1 on success, including timeout, and 2 after closing the connection on failure.
	 */
	private void write(OutputWrapper out, InputStream input, OutputStream output) throws IOException {
		long time = System.currentTimeMillis();
		boolean res = true;
		input.read(); //   read accept char
		out.write(-2); //  write chanell
		while (System.currentTimeMillis() - time < timeout) {
			int c = -1;
			try {
				c = input.read();
			} catch (IOException e) {
				e.printStackTrace();
				out.close("error read from client");
				output.write(2);
				throw e;
			}
			if (c < 0)
				break;
			res = out.write(c);
			if (!res)
				break;
		}
		if (!res) {
			out.close("error on write to ouput");
			output.write(2);
		} else {
			output.write(1);
		}		
	}
	
	/**
	 * Polls once per second. Integer.MIN_VALUE is treated as no data yet and the loop polls again.
	 * Each byte is flushed to the client as it arrives, -3 raises an IOException, and any other
	 * negative value ends the response normally.
	 */
	private void read(InputWrapper in, OutputStream output) throws IOException {
		long time = System.currentTimeMillis();
		while (System.currentTimeMillis() - time < timeout) {
			int c = in.read(1000L);
			if (c == Integer.MIN_VALUE)
				continue;
			if (c >= 0) {
				try {
					output.write(c);
					output.flush();
				} catch (IOException e) {
					in.close("error write responce toclient");
					throw e;
				}
 
			} else {
				if (c == -3)
					throw new IOException("soket closed");
				break;
			}
		}		
	}
}
