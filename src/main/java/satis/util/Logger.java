/*
 * Logger reads default event fields and message templates from LoggerConf.xml under the server
 * home and turns log calls into fault events for the cluster's event pool service. Every log
 * overload passes its arguments to the six-argument log, which reloads the configuration once
 * RELOADXML milliseconds have passed since the last load. It fills any missing sender, category or
 * message from the template for the id, or from the defaults, and looks up the node's teleport. It
 * then invokes limitEvents with a one-event Vector. The templates, defaults and timers are static
 * and shared by all callers.
 */
package satis.util;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.management.ObjectName;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.faultmanagement.PreEvent;
import satis.locale.LCL;
import satis.server.ClusterHelper;
import satis.server.ServerHelper;

public class Logger {
	
    /**
     * Default node id when none is given; the teleport lookup is skipped for it.
     */
    private static Long ROOT = new Long(0);

	private static long lastLoad = 0;
	private static long RELOADXML = 60000;
	/**
	 * File timestamp from the last complete parse; an unchanged file is not parsed again.
	 */
	private static long lastModifed = 0;
	
    private static String SENDER = "";
    private static String CATEGORY = "";
    private static String MESSAGE = "";
    
    /**
     * Maps a message id to {sender, category, message}.
     */
    private static Hashtable msgs = new Hashtable(99);
    
    
    public static String getDefaultSender() {
    	
    	return SENDER;
    }
    
    
	public static void reloadXML() throws Exception {
		
		// Set before any early return, so a missing or unchanged file is checked again only after
		// another RELOADXML interval, not on every log call.
		lastLoad = System.currentTimeMillis();
		
		String serverHome = ServerHelper.getServerHome();
		File fxml = new File(serverHome, "/clientconf/LoggerConf.xml");
		
		if(! fxml.exists()) {
			
			System.out.println("file PollConf does not exist");
		}

		// A missing file reports lastModified 0, which matches the initial value, so the method
		// returns before parsing.
		if(fxml.lastModified() == lastModifed) return;
		
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document xml = builder.build(fxml);

		Element root = xml.getRootElement();

		if(root == null) {
			
			System.out.println("no root");
			return;
		}

		Element el = root.getChild("params");
		
		if(el == null) {

			System.out.println("no tag "+'"'+"params"+'"'+" in LoggerConf.xml");
			return;
		}

		List chi = el.getChildren("parameter");
		
		if(chi == null) {

			System.out.println("no tag "+'"'+"parameter"+'"'+" in tag "+'"'+"params"+'"'+" in LoggerConf.xml");
			return;
		}

		// The sender goes back to the localized default on each full parse, before params may
		// override it.
		SENDER = LCL.get("event.sender.server", "Сервер");
		Element e;
		String n, v;
		Iterator it = chi.iterator();
		
		while(it.hasNext()) {

			e = (Element) it.next();
			n = e.getAttributeValue("name");
			v = e.getAttributeValue("value");

			if(n == null || v == null) continue;

			if(n.equals("RELOADXML")) {

				try {

					// The value is in seconds. For example, 60 becomes 60000 ms, which is below
					// 999444 and so is raised to 999777. A value that does not parse keeps the
					// previous interval.
					RELOADXML = Long.parseLong(v)*1000;
					if(RELOADXML < 999444) RELOADXML = 999777;
					continue;
				}
				catch(Exception e1) {}
			}
			else if(n.equals("SENDER")) {

				SENDER = v;
				continue;
			}
			else if(n.equals("CATEGORY")) {

				CATEGORY = v;
				continue;
			}
			else if(n.equals("MESSAGE")) {

				MESSAGE = v;
				continue;
			}
		}

		
		el = root.getChild("messages");
		
		if(el == null) {

			System.out.println("no tag "+'"'+"messages"+'"'+" in LoggerConf.xml");
			return;
		}

		chi = el.getChildren("message");

		if(chi == null) {

			System.out.println("no tag "+'"'+"message"+'"'+" in tag "+'"'+"messages"+'"'+" in LoggerConf.xml");
			return;
		}

		String i, c, m, s;
		it = chi.iterator();
		
		while(it.hasNext()) {

			e = (Element) it.next();
			i = e.getAttributeValue("id");
			c = e.getAttributeValue("category");
			m = e.getAttributeValue("message");
			s = e.getAttributeValue("sender");
			
			if(i == null) continue;

			// Missing attributes take the defaults as they stand after the params section.
			if(c == null) c = CATEGORY;
			if(m == null) m = MESSAGE;
			if(s == null) s = SENDER;
			// An entry with the same id is overwritten, and entries from earlier loads are never
			// removed.
			msgs.put(i, new String[]{s, c, m});			
		}

		lastLoad = System.currentTimeMillis();
		// Recorded only after the messages section, so a file that stopped parsing early is parsed
		// again at the next interval.
		lastModifed = fxml.lastModified();
	}


	public static boolean log(String logID) {

		return log(logID, 0, null, null, null, null);
	}

	
	public static boolean log(String logID, long time) {

		return log(logID, time, null, null, null, null);
	}

	
	public static boolean log(String logID, long time, String sender, Long nodeID) {

		return log(logID, time, sender, null, null, nodeID);
	}

	
	public static boolean log(String logID, String sender, Long nodeID) {

		return log(logID, 0, sender, null, null, nodeID);
	}
	

	public static boolean log(long time, String sender, String category, String message, Long nodeID) {

		return log(null, time, sender, category, message, nodeID);
	}
	

	public static boolean log(String logID, long time, String sender, String category, String message, Long nodeID) {
	
		// With nothing to describe the event, nothing is sent.
		if(logID == null && sender == null && category == null && message == null) return false;
		
		Long teleportID = null;
	    String teleportName = "";
	    boolean ret = true;

	    if(time < 1) time = System.currentTimeMillis();
	    if(nodeID == null) nodeID = ROOT;
		
		try {
			
			// A reload error reaches the outer catch, so the call returns false.
			if(System.currentTimeMillis() - lastLoad > RELOADXML) reloadXML();
			
			String[] str = null;
			
			if(logID != null) str = (String[])msgs.get(logID);
			
			// An unknown id with no explicit fields sends nothing.
			if(str == null && sender == null && category == null && message == null) return false;

			if(str == null) str = new String[] {
					
					  SENDER, CATEGORY, MESSAGE
			};
			
			
			// Explicit arguments win over the template. For example, log(id, "S", node) uses
			// sender "S" with the template's category and message.
			if(sender == null) sender = str[0];
			if(category == null) category = str[1];
			if(message == null) message = str[2];			

			
			if(nodeID != ROOT) {
				
				try {
					
					VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
					Hashtable hash = proxy.getTeleport(nodeID);
					
					if(hash != null) {
	
			            // Only the first key and value of the teleport table are used.
			            teleportID = (Long) hash.keys().nextElement();
			            teleportName = (String) hash.elements().nextElement();
					}
				}
				catch(Exception ex) {
					
					ex.printStackTrace();
				}
			}
			
			
	        
		    try {

	            PreEvent event = new PreEvent(nodeID, 0, Long.valueOf(time), sender,
	            						  message, false, Boolean.valueOf(false), null,
	            						  teleportID, teleportName, false, 3);
	            event.category = category;
	            Vector events = new Vector();	    
	            events.add(event);
	            
	            try {

		            ClusterHelper.invoke(new ObjectName("satis.fault:service=EventPoolManagement"), "limitEvents", 
		                    	         new Object[] {"local", -1, events, -1},
		                    	         new String[] {"java.lang.String", "int", "java.util.Vector", "long"});
	            }
	            catch(Exception ex) {
	            	
	            	// Delivery errors are only printed and ret stays true, so true means the event
	            	// was built, not that it was delivered.
	            	ex.printStackTrace();
	            }
	        }
		    catch(Exception e) {

		        System.out.println(">>Logger<< exc = "+e.getMessage());
		        e.printStackTrace();
		    }
		}
		catch(Exception e) {
			
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
}
