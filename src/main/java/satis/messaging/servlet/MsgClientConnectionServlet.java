/*
 * Serves a messaging protocol over HTTP POST, where each request body holds one serialized Request
 * and the reply is a sequence of serialized objects on the response stream. The request is read
 * through a stream that resolves only Request, String and String[] classes. The command number
 * selects adding a consumer, removing one, answering a pong, or a reconnect that long-polls the
 * manager and streams that consumer's messages until a fixed window ends. Failures go back to the
 * client as serialized MessagingException objects, not as HTTP status codes. The manager is looked
 * up from the cluster service registry on each POST.
 */
package satis.messaging.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

import satis.messaging.Message;
import satis.messaging.MessagingException;
import satis.messaging.MsgManager;
import satis.messaging.ObjectMessage;
import satis.messaging.http.Request;
import satis.server.ClusterHelper;

public class MsgClientConnectionServlet extends HttpServlet {

	static Logger log = Logger.getLogger(MsgClientConnectionServlet.class);

	public MsgManager getManager() {
		return ClusterHelper.getService("satis.messaging:service=MsgManager",
				MsgManager.class);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
	}

	/**
	 * Total length of one reconnect session in milliseconds (180000 ms is 3 minutes). With 30 s
	 * polls that is about six getMessage calls, and the last call may start just before the limit
	 * and run past it.
	 */
	private static long TIMEOUT = 180000;

	// Long-polls the manager for the client's messages and streams them out until TIMEOUT elapses
	private void startListener(int clientID, ObjectOutputStream outputStream,
			MsgManager manager) {
		List<Message> messages = null;
		// Each getMessage call blocks for up to 30 s waiting for messages for this client.
		long waitTime = 1000 * 30;
		long start = System.currentTimeMillis();		
		while (System.currentTimeMillis() - start <= TIMEOUT) {
			try {
				try {
					messages = manager.getMessage(clientID, waitTime);

				} catch (Exception e) {
					if (log.isDebugEnabled()) {
						log
								.debug("UndeclaredThrowableException while getMessage");
					}
					// Other exceptions are wrapped with only their message, so the outer catch
					// treats every polling failure the same way: it sends the exception to the
					// client and ends the loop.
					if (e instanceof MessagingException) {
						throw (MessagingException) e;
					}
					throw new MessagingException(e.getMessage());
				}
				if (messages != null && messages.size() > 0) {
					try {

						for (int i = 0; i < messages.size(); i++) {
							Message message = messages.get(i);
							if (message != null) {
								outputStream.writeObject(messages.get(i));
							}
						}
						outputStream.flush();
						
					} catch (IOException e) {
						e.printStackTrace();
						if (log.isDebugEnabled()) {
							log.debug("Can't send message to receiver");
						}
						// Hand undelivered messages back to the manager
						for (int i = 0; i < messages.size(); i++) {
							Message message = messages.get(i);
							// Only ObjectMessage instances can be handed back through
							// returnMessage, so other message types in a failed batch are not
							// returned.
							if (message != null
									&& (message instanceof ObjectMessage)) {

								manager
										.returnMessage(clientID,
												(ObjectMessage) message);
							}
						}

						return;
					}
					messages.clear();

				}

			} catch (MessagingException e) {
				if (log.isDebugEnabled()) {
					log.info("Error getmessage " + e.getMessage());
				}
				try {
					outputStream.writeObject(e);
					outputStream.flush();
				} catch (IOException e1) {
					if (log.isDebugEnabled()) {
						log.debug("Can't send exception message");
					}					
				}			
				// Polling stops after the first manager error, and control returns to doPost.
				break;

			}

		}

	}    
	
    /**
     * Command codes compared against Request.getCommand(); the client must send these same
     * numbers.
     */
    private final static int ADD_CONSUMER_CMD = 1;
    private final static int RECONNECT_CMD = 2;
    private final static int PONG_CMD = 3;
    private final static int REMOVE_CONSUMER_CMD = 4;

	/**
	 * The class name is checked before any class is resolved. Any other type in the stream raises
	 * InvalidClassException, an IOException that leaves doPost, because doPost catches only
	 * ClassNotFoundException.
	 */
	private static ObjectInputStream openRequestStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals(Request.class.getName())
						&& !name.equals(String.class.getName())
						&& !name.equals(String[].class.getName())) {
					throw new InvalidClassException(name, "Unexpected class in request");
				}
				return super.resolveClass(desc);
			}
		};
	}
    
	public void doPost(HttpServletRequest httpRequest,
			HttpServletResponse httpRes) throws ServletException, IOException {		
		ServletOutputStream servOut = httpRes.getOutputStream();
		// Constructing the ObjectOutputStream writes the serialization header at once, so every
		// reply starts with it, even the "Server not started" error.
		ObjectOutputStream outputStream = new ObjectOutputStream(servOut);	
		
		MsgManager manager = getManager();
		if (manager != null) {
			ObjectInputStream inputStream = openRequestStream(httpRequest.getInputStream());
            try {
                Request req = (Request)inputStream.readObject();
		        if (req == null) {
		        	outputStream.writeObject(new MessagingException("Invalid request"));
		        	
		        } else {
		        	int command = req.getCommand();		        		        	
		        	switch (command) {
		        	    case ADD_CONSUMER_CMD: {
		        	    	try {
		        	    		// The returned consumer id is sent as an Integer. The client
		        	    		// passes it as argument[0] in later remove, reconnect and pong
		        	    		// requests.
		        	    		int id = manager.addConsumer(req.getArgument()[0], req.getArgument()[1]);
		        	    		outputStream.writeObject(new Integer(id));
		        	    	} catch (MessagingException e) {
		        	    		e.printStackTrace();
		        	    		outputStream.writeObject(e);
		        	    	}
		        	    	break;
		        	    }
		        	    case REMOVE_CONSUMER_CMD: {
		        	    	try {
		        	    		manager.removeConsumer(Integer.parseInt(req.getArgument()[0]));
		        	    		outputStream.writeObject("ok");
		        	    	} catch (Exception e) {
		        	    		e.printStackTrace();
		        	    		outputStream.writeObject(new MessagingException("Invalid request"));
		        	    	} 	 
		        	    	break;
		        	    }		        	    
		        	    case RECONNECT_CMD: {
		        	    	try {
		        	    		// Holds the request open for up to TIMEOUT, streaming messages.
		        	    		// The "reconnect" marker that follows tells the client to post
		        	    		// again. For example, a reply could be m1, m2, "reconnect".
		        	    		startListener(Integer.parseInt(req.getArgument()[0]), outputStream, manager);
		        	    		outputStream.writeObject(new String("reconnect"));
		        	    	} catch (Exception e) {
		        	    		e.printStackTrace();
		        	    		outputStream.writeObject(new MessagingException("Invalid request"));
		        	    	} 
			        	    break;
		        	    }
		        	    case PONG_CMD: {
		        	    	try {
		        	    		manager.doPong(Integer.parseInt(req.getArgument()[0]));
		        	    		outputStream.writeObject("ok");
		        	    	} catch (Exception e) {
		        	    		e.printStackTrace();
		        	    		outputStream.writeObject(new MessagingException("Invalid request"));
		        	    	} 
			        	    break;
		        	    }
		        	    default: {
		        	    	outputStream.writeObject(new MessagingException("Invalid request"));
		        	    	break;
		        	    }
		        	}		        	 
		        }
            } catch (ClassNotFoundException e) {
            	// The ClassNotFoundException itself is serialized back as the reply.
            	outputStream.writeObject(e);
            }
								
		} else {
			outputStream.writeObject(new MessagingException("Server not started"));
		}
		// Closing the stream flushes any buffered objects to the client.
		outputStream.close();
		
	}

}
