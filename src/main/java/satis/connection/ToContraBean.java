package satis.connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.management.ObjectName;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.ejb3.annotation.LocalBinding;
import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import satis.monitoring.GeneralOperation;
import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.MonitoringConstants.TypesConstants;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.server.ClusterHelper;

/**
 * Access to the devices: the terminal address of a device, and the parameters of an object read
 * and set on its controller through update.pl, in the rows it takes for updates
 * (<data><row><col name="Name"/><col name="NodeID"/><col name="Value"/></row></data>); type=get
 * answers the same rows with a Status column.
 */
@Stateless(name = "ToContraBean")
@Remote(ToContra.class)
@RemoteBinding(jndiBinding = "ToContra")
@Local(ToContraLocal.class)
@LocalBinding(jndiBinding = "ToContraLocal")
public class ToContraBean implements ToContra, ToContraLocal {
	private static final Logger log = Logger.getLogger(ToContraBean.class);

	@PersistenceContext(unitName = "monitoringDB")
	EntityManager manager;

	/**
	 * SystemConf Address and TCPPort of the device; null when it has no Address.
	 */
	public Hashtable<?, ?> getTerminal(Long objectID) throws RemoteException {
		SystemConf addr = manager.find(SystemConf.class, new SystemConfPK(objectID, "Address"));
		if (addr == null || addr.getValue() == null)
			return null;
		Hashtable<String, String> res = new Hashtable<String, String>();
		res.put("Address", addr.getValue());
		SystemConf port = manager.find(SystemConf.class, new SystemConfPK(objectID, "TCPPort"));
		if (port != null && port.getValue() != null)
			res.put("TCPPort", port.getValue());
		return res;
	}

	/**
	 * Reads the rows in req (the data document) from the object's controller.
	 */
	public Hashtable<?, ?> sendGet(Long id, StringBuffer req) throws RemoteException {
		return post(id, "get", req.toString());
	}

	/**
	 * Sets the rows in vec on the object's controller, then reads them back.
	 */
	public Hashtable<?, ?> sendSet(Long id, StringBuffer vec) throws RemoteException {
		post(id, "upd", vec.toString());
		return post(id, "get", vec.toString());
	}

	/**
	 * Reads the named parameters of the object: name -> {status, value}.
	 */
	public Hashtable<?, ?> sendGetByVector(Long id, Vector<?> params) throws RemoteException {
		StringBuilder xml = new StringBuilder("<data>");
		for (Object name : params)
			row(xml, name.toString(), id, null);
		return post(id, "get", xml.append("</data>").toString());
	}

	/**
	 * Asks PollStarter to update the object's controller now.
	 */
	public String updateNow(Long objectID) throws RemoteException {
		Long controller = findController(objectID);
		if (controller == null)
			throw new RemoteException("controller not found for " + objectID);
		try {
			ClusterHelper.invoke(new ObjectName("satis.poll:service=PollStarter"), "updateController",
					new Object[] { controller, true }, new String[] { "java.lang.Long", "boolean" });
		} catch (Exception e) {
			throw new RemoteException("can't update controller " + controller, e);
		}
		return controller.toString();
	}

	/**
	 * Sets the parameters p (name -> value) on every object of v; returns the ids whose
	 * controller could not take them, or null.
	 */
	public String sendTask(Vector<?> v, Hashtable<?, ?> p) throws RemoteException {
		String failed = null;
		for (Object o : v) {
			Long id = Long.valueOf(o.toString());
			StringBuilder xml = new StringBuilder("<data>");
			for (Map.Entry<?, ?> e : p.entrySet())
				row(xml, e.getKey().toString(), id, e.getValue().toString());
			try {
				post(id, "upd", xml.append("</data>").toString());
			} catch (RemoteException e) {
				log.warn("task for " + id + " failed", e);
				failed = failed == null ? id.toString() : failed + "," + id;
			}
		}
		return failed;
	}

	private static void row(StringBuilder xml, String name, Long id, String value) {
		xml.append("<row><col name=\"Name\">").append(escape(name)).append("</col><col name=\"NodeID\">").append(id).append("</col>");
		if (value != null)
			xml.append("<col name=\"Value\">").append(escape(value)).append("</col>");
		xml.append("</row>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The object itself when it is a controller (model 2), else the first controller above it in
	 * the logical tree; null when there is none.
	 */
	private Long findController(Long id) {
		ObjectTable object = manager.find(ObjectTable.class, id);
		if (object == null)
			return null;
		if (object.getModel() == TypesConstants.CONTROLLER_TYPE)
			return object.getNodeID();
		if (object.getLogicalNodes() == null)
			return null;
		for (LogicalNodes node : object.getLogicalNodes()) {
			for (LogicalNodes parent = node.getParent(); parent != null; parent = parent.getParent())
				if (parent.getObjectTable().getModel() == TypesConstants.CONTROLLER_TYPE)
					return parent.getObjectTable().getNodeID();
		}
		return null;
	}

	/**
	 * Posts the rows to update.pl?type=... of the object's controller; the reply's rows as
	 * name -> {status, value}.
	 */
	private Hashtable<String, Hashtable<String, String>> post(Long id, String type, String xml) throws RemoteException {
		Long controller = findController(id);
		String addr = controller == null ? null : GeneralOperation.findControllerAddr(controller, manager);
		if (addr == null)
			throw new RemoteException("controller address not found for " + id);
		byte[] reply;
		try {
			HttpURLConnection http = (HttpURLConnection) new URL("http://" + addr + "/cgi-bin/update.pl?type=" + type + "&").openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			try (OutputStream os = http.getOutputStream()) {
				os.write(("xml=" + URLEncoder.encode(xml, "UTF-8")).getBytes("UTF-8"));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream is = http.getInputStream()) {
				is.transferTo(out);
			}
			reply = out.toByteArray();
		} catch (Exception e) {
			throw new RemoteException("controller " + addr + " did not answer", e);
		}
		if (reply.length == 0)
			throw new RemoteException("controller " + addr + " gave an empty reply");
		Hashtable<String, Hashtable<String, String>> res = new Hashtable<String, Hashtable<String, String>>();
		if (!type.equals("get"))
			return res;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(reply));
			NodeList rows = doc.getElementsByTagName("row");
			for (int i = 0; i < rows.getLength(); i++) {
				Hashtable<String, String> cols = new Hashtable<String, String>();
				NodeList list = ((Element) rows.item(i)).getElementsByTagName("col");
				for (int j = 0; j < list.getLength(); j++)
					cols.put(((Element) list.item(j)).getAttribute("name"), list.item(j).getTextContent());
				Hashtable<String, String> value = new Hashtable<String, String>();
				value.put("status", cols.containsKey("Status") ? cols.get("Status") : "-1");
				value.put("value", cols.containsKey("Value") ? cols.get("Value") : "");
				if (cols.containsKey("Name"))
					res.put(cols.get("Name"), value);
			}
		} catch (Exception e) {
			throw new RemoteException("controller " + addr + " gave no rows", e);
		}
		return res;
	}
}
