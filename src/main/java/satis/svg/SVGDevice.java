/*
 * Builds the SVG image of one device, either for a logical node with its names and type labels
 * filled in, or as a bare template for a model or group type. Every public entry point first sets
 * ctx from getContext; all but getSVGDocumentForObject also set manager. They then look up Types
 * rows and pass them to getDefaultDevice, which picks the model file, the group file or the
 * default object file and fills its type, group and name placeholders through setType.
 * getSVGDocument(Long, String) then adapts the template to the node through setRealID and
 * changeName, and the result is serialised to a string.
 */
package satis.svg;

import java.io.File;
import java.util.Vector;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

import org.jboss.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;

/**
 * Creates one device svg image
 *
 */
public class SVGDevice extends SVGMnemoAbstract implements SVGMnemo {
	/**
	 * Only getSVGDocument(Long, String) logs through this logger; the other methods print stack
	 * traces.
	 */
	private static Logger log = Logger.getLogger(SVGDevice.class);
	// default position parameters
	@SuppressWarnings("unused")
	private final static int dh = 15;

	/**
	 * Constructor
	 * 
	 * @param ctx
	 * @param manager
	 */
	public SVGDevice(SessionContext ctx, EntityManager manager) {
		super(ctx, manager);
	}

	/**
	 * Get SVG document with device image
	 * 
	 * @param logicalID of requested logical object
	 * @param username for access verifying
	 */
	
	@Override
	public String getSVGDocument(Long logicalID, String username) {
		try {
			// ctx must be set here because getDefaultDevice passes it to LocalesHelper.getConfFile
			// to find the template files.
			ctx = getContext();
		} catch (SVGMnemoException contextException) {
			log.error(contextException);
			return null;
		}

		try {
			manager = getDBConnection();
		} catch (SVGMnemoException connectionException) {
			log.error(connectionException);
			return null;
		}

		VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
		// Each failed lookup in this method ends with null rather than an exception, so callers
		// such as getSVGDocumentForObject can treat null as "no image".
		if (virtual == null)
			return null;

		// get correct default image for this object

		if(!virtual.checkAccessToLogicalForUser(username, logicalID))
			return null;
	
		
		// The access check runs before the group lookup, so a user without rights to this node
		// gets null without any node data being read.
		String group = virtual.getGroup(username);
		if(group == null)
			return null;
		
		LogicalNodesConf logical = virtual.getNode(logicalID, group);

		if(logical == null)
			return null;

		// The system type is the model; a value of -1 means the node has no model and its group
		// type decides the template.
		int model = logical.getSystemType();
		int type = logical.getType();

		// get type names
		Types modelDB = manager.find(Types.class, model);
		// If either id has no Types row, find returns null, and getDefaultDevice then fails on
		// that null inside its try block and returns null.
		Types typeDB = manager.find(Types.class, type);

		Document doc = getDefaultDevice(modelDB, typeDB);
		if(doc == null)
			return null;
		
		Element device = doc.getElementById("device");
		if(device == null)
			return null;
				
		device.setAttributeNS("satis", "logicalid", Long
				.toString(logical.getID()));
		
		setRealID(device, logical.getObjectID());
		// The type and group type labels are filled only when the document has an element with the
		// id objectID + ".dev"; otherwise they keep the names setType already wrote.
		Element object = doc.getElementById(logical.getObjectID() + ".dev");
		if (object != null) {
			// For a node without a model (-1) the type label shows the group type name, matching
			// the template choice in getDefaultDevice.
			if (model == -1)
				SVGHelper.changeParameter(doc, logical.getObjectID()
						+ ".type", typeDB.getTypeName());
			else
				SVGHelper.changeParameter(doc, logical.getObjectID()
						+ ".type", modelDB.getTypeName());
			SVGHelper
			.changeParameter(doc, logical.getObjectID()
					+ ".grouptype", typeDB.getTypeName());
		}
		// The name is set last, after setRealID, so the lookup of objectID + ".name" in changeName
		// runs against the final ids.
		changeName(logical.getObjectID(), logical.getName(), device, doc);
		return XMLHelper.XMLToString(doc);
	}
	
	/**
	 * Set correct name and correct it's visibility
	 * @param id
	 * @param name
	 * @param device
	 * @param doc
	 */
	
	private void changeName(Long id, String name, Element device, Document doc) {
		Element nameElement = doc.getElementById(new StringBuilder(id
				.toString()).append(".name").toString());
		// A missing satis:boxHeight gives an empty string, which falls back to 30; the name group
		// then sits 15 below it, e.g. boxHeight 40 gives translate(0,55).
		String boxHeight = device.getAttributeNS("satis", "boxHeight"); 
		if(boxHeight == null || boxHeight.length() < 1)
			boxHeight = "30";
		
		// When the template has no name element, a text on the shared "#textpathelement" path is
		// appended inside a visible group, with ids objectID + ".nameVisibility" and objectID +
		// ".name" so later lookups find it.
		if (nameElement == null) {
			Element g = doc.createElement("g");
			int h = Integer.parseInt(boxHeight);
			g.setAttribute("transform", new StringBuilder("translate(0,")
					.append(h + 15).append(")").toString());
			g.setAttributeNS("satis", "id", "nameVisibility");
			g.setAttribute("id", new StringBuilder(id
					.toString()).append(".nameVisibility").toString());
			g.setAttribute("visibility", "visible");
			nameElement = doc.createElement("text");
			Element textPath = doc.createElement("textPath");
			nameElement.setAttribute("style", "font-size:8pt;");
			textPath.setAttributeNS("satis", "parameter", "yes");
			textPath.setAttribute("id", new StringBuilder(id
					.toString()).append(".name").toString());
			textPath.setAttributeNS("satis", "id", "name");
			textPath.setAttribute("xlink:href", "#textpathelement");
			Node text = doc.createCDATASection(name);
			textPath.appendChild(text);
			nameElement.appendChild(textPath);
			g.appendChild(nameElement);
			device.appendChild(g);
		} else
			XMLHelper.changeText(nameElement, name);
	}

	/**
	 * Builds an image for a plain object by trying, in order, each logical node linked to it and
	 * returning the first non-null result. The access and group checks happen per node inside
	 * getSVGDocument, so a user may get the image of a later node when an earlier one is refused.
	 * An empty list or a null for every node gives null.
	 */
	public String getSVGDocumentForObject(Long objectID, String userName) {
		try {
			ctx = getContext();
		} catch (SVGMnemoException contextException) {
			contextException.printStackTrace();
			return null;
		}
		
		VirtualStorageProxy virtual = ServerHelper.getVirtualStorage(); 
		if (virtual == null)
			return null;
		NodesConf logical = virtual.getObject(objectID);
		if (logical == null)
			return null;
		
		Vector <Long> logicals = virtual.getLogicalsObjectForObject(objectID);
		
		if(logicals != null && logicals.size() > 0) {
			String svg = null;
			for(int i = 0; i < logicals.size(); ++i) {
				svg = getSVGDocument(logicals.get(i), userName);
				if (svg != null)
					return svg;
			}
			// Reaching this line means every attempt returned null, so svg is null here.
			return svg;
		}
		return null;
		
	}

	/**
	 * Get default svg image from model file
	 * Setting name for it
	 * 
	 * @param model type of requested device
	 * @param type group type of requested device
	 */
	
	public String getSVGDocument(int model, int type) {  
		try {
			ctx = getContext();
		} catch (SVGMnemoException contextException) {
			contextException.printStackTrace();
			return null;
		}

		try {
			manager = getDBConnection();
		} catch (SVGMnemoException connectionException) {
			connectionException.printStackTrace();
			return null;
		}

		// get type names
		Types modelDB = manager.find(Types.class, model);
		Types typeDB = manager.find(Types.class, type);

		Document doc = getDefaultDevice(modelDB, typeDB);
		if(doc == null)
			return null;
		
		// A template without a "device" element counts as unusable and gives null, even though the
		// document itself was loaded.
		Element device = doc.getElementById("device");
		if(device == null)
			return null;
				
		return XMLHelper.XMLToString(doc);
	}
	
	/**
	 * Get default svg image from model file, group type is taken from the model
	 * Setting name for it
	 * 
	 * @param model type of requested device
	 */
	
	public String getSVGDocument(int model) {  
		try {
			ctx = getContext();
		} catch (SVGMnemoException contextException) {
			contextException.printStackTrace();
			return null;
		}

		try {
			manager = getDBConnection();
		} catch (SVGMnemoException connectionException) {
			connectionException.printStackTrace();
			return null;
		}

		// get type names
		Types modelDB = manager.find(Types.class, model);
		if (modelDB == null)
			return null;
		// The group type is taken from the model's device type, so only the model id is needed; an
		// unknown model gives null before any file is read.
		Types typeDB = manager.find(Types.class, modelDB.getDeviceType());

		Document doc = getDefaultDevice(modelDB, typeDB);
		if(doc == null)
			return null;
		
		Element device = doc.getElementById("device");
		if(device == null)
			return null;
				
		return XMLHelper.XMLToString(doc);
	}

	
	/**
	 * Get default svg file for device
	 * @param modelDB type of model from DB
	 * @param typeDB type of group from DB
	 * @return document defined by type
	 */
	private Document getDefaultDevice(Types modelDB, Types typeDB) {
		try {
			Document docDev = null;

			String typeName = "";
			
			// A model of -1 selects the group file; a model below -1 skips both the model and
			// group files and uses defobject.svg.
			int model = modelDB.getType();
			int type = typeDB.getType();
			
			// check if model has specific file
			
			if (model > -1) {
				typeName = modelDB.getTypeName();
				File svgFile = LocalesHelper.getConfFile("device.svg", modelDB.getConfTableName(),
						ctx);
				// If the model or group file does not exist, docDev stays null and the default
				// object file is used instead.
				if (svgFile.exists())
					docDev = XMLHelper.loadSVGDocument(svgFile);
			}

			// check if type has it's specific file

			if (model == -1 && type > -1) {
				typeName = typeDB.getTypeName();
				File svgFile = LocalesHelper.getConfFile("device.svg", typeDB.getConfTableName(),
						ctx);
				if (svgFile.exists())
					docDev = XMLHelper.loadSVGDocument(svgFile);
			}

			// get default device - not model and not group images

			if (docDev == null) {
				File svgFile = LocalesHelper.getConfFile("defobject.svg", null, ctx);
				if (svgFile.exists()) 
					docDev = XMLHelper.loadSVGDocument(svgFile);
			}

			// execute if file is found

			if (docDev != null) {
				
				// set name part
				
				Element device = docDev.getElementById("device");
				if(device != null) {
					// devicetype holds the model name, or the group name when the model is -1; it
					// stays empty when the default file was chosen for a model below -1.
					device.setAttributeNS("satis", "devicetype", typeName);
					boolean result = setType(device, modelDB.getTypeName(), typeDB.getTypeName(), "Name");
					// A false result means no element with satis:id "name" exists in the template,
					// so a name group showing the placeholder "Name" is added, placed using the
					// same boxHeight rule as changeName.
					if(!result) {
						Element g = docDev.createElement("g");
						String boxHeight = device.getAttributeNS("satis", "boxHeight");
						if(boxHeight == null || boxHeight.length() < 1)
							boxHeight = "30";
						int h = Integer.parseInt(boxHeight);
						g.setAttribute("transform", new StringBuilder("translate(0,").
								append(h + 15).append(")").toString());	
						g.setAttributeNS("satis", "id", "nameVisibility");
						g.setAttribute("visibility", "visible");
						Element nameElement = docDev.createElement("text");
						Element textPath = docDev.createElement("textPath");
						nameElement.setAttribute("style", "font-size:8pt;");
						textPath.setAttributeNS("satis", "parameter", "yes");
						textPath.setAttributeNS("satis", "id", "name");
						textPath.setAttribute("xlink:href", "#textpathelement");
						Node text = docDev.createCDATASection("Name");
						textPath.appendChild(text);
						nameElement.appendChild(textPath);
						g.appendChild(nameElement);
						device.appendChild(g);
					}

				}

			}
			
			return docDev;
		}
		catch(Exception e) {
			// Any exception here, including from a null modelDB or typeDB, is printed and gives a
			// null document.
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Set names to the name item in file
	 * @param device document
	 * @param model
	 * @param type
	 * @param name stub - default name
	 * @return visual design presence flag
	 */
	
	private boolean setType(Element device, String model, String type, String name) {
		// Walks the element tree depth first. An element whose satis:id is type, grouptype or name
		// has its text replaced, and its children are not visited. The method returns true only if
		// a name element was found at some depth. For example, device > g > text with satis:id
		// "name" returns true from the text element, and that result carries up to device.
		boolean findName = false;
		String attr = device.getAttributeNS("satis", "id");
		// getAttributeNS gives an empty string when the attribute is absent, so elements without
		// satis:id skip straight to their children.
		if(attr.length() > 0) {
			if(attr.equals("type")) {
				XMLHelper.changeText(device, model);
				return findName;
			}
			if(attr.equals("grouptype")) {
				XMLHelper.changeText(device, type);
				return findName;
			}
			if(attr.equals("name")) {
				XMLHelper.changeText(device, name);
				return true;
			}
		}
		
		NodeList list = device.getChildNodes();
		for(int i = 0; i < list.getLength(); ++i) {
			Node n = list.item(i);
			if(n instanceof Element) {
				boolean res = setType((Element)n, model, type, name);
				// A true result from any child is kept, so one name element anywhere in the tree
				// is enough for the caller to skip adding the default name.
				if(res)
					findName = res;
			}
		}
		return findName;
	}


}
