/*
 * Serves a GET request by streaming Java-serialized objects for a fixed time window. The "id"
 * parameter picks the source: a registered socket input stream, or a built-in test stream for
 * "-1". A missing id, or an id with no registered stream, produces an empty response.
 */
package satis.telnet;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SatisDataInput extends HttpServlet{
	static SatisSocketStorage storage;
	/**
	 * Length of each streaming window in milliseconds; 60000 is one minute.
	 */
	static long delay = 60000;
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		final String idString = req.getParameter("id");
		if (idString!=null){
			// The test stream repeatedly writes Integer 97 (char 'a' widened) until the window
			// ends.
			if (idString.equals("-1")){
				ServletOutputStream outServlet = resp.getOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(outServlet);
				final long start = System.currentTimeMillis();
				while (System.currentTimeMillis() - start < delay){
					try{
						char c = 'a';
						Integer b = new Integer(c); 
						if (b != null) out.writeObject(b);
					}catch (SatisSocketException satisE){
						out.writeObject(satisE);
					}
				}
				return;
			}
			try{
				final Long id = new Long(idString);// parameter string to ID
				// ID to socket
				final SatisSocketServerInputStream inSocket = SatisSocketStorage.getInputStream(id);
				if (inSocket != null){
					final ServletOutputStream outServlet = resp.getOutputStream();
					final ObjectOutputStream out = new ObjectOutputStream(outServlet);
					final long start = System.currentTimeMillis();
			// The loop ends by elapsed time, not end of data, flushing each object so the client
			// receives it at once.
			while (System.currentTimeMillis() - start < delay){
				try{
					Object o = inSocket.read();
					if (o != null){
						if (o instanceof Integer){
							Integer b = (Integer)o;
							if (b != null) {
								// Objects other than Integer and TelnetPing are dropped.
								out.writeObject(new TelnetInt(b));
								out.flush();
							}
						}
						else if (o instanceof TelnetPing){
							TelnetPing ping = (TelnetPing)o;
							if (ping != null) {
								out.writeObject(ping);
								out.flush();
							}
						}
					}
				}catch (SatisSocketException satisE){
					// Socket errors are sent to the client, and reading continues until the window
					// ends.
					out.writeObject(satisE);
					out.flush();
				}
			}
					return;
				}
			}
			catch (NumberFormatException e){
				e.printStackTrace();
				// A non-numeric id such as "abc" is reported as an IOException.
				throw new IOException("invalid parameters");
			}
		}
	}
}
