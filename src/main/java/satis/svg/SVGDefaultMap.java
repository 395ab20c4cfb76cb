package satis.svg;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;

/**
 * Creates initial logical map - map of logical objects of the first level of hierarchy
 * supposes that initial svg file is defaultmap.svg
 *
 */

public class SVGDefaultMap extends SVGMnemoAbstract implements SVGMnemo {

	/**
	 * Compare LogicalNodeConf for sorted addition to logical map
	 * Sorts by type, then by systemType, then by name
	 *
	 */

	public static class CompareLogical implements Comparator<LogicalNodesConf> {
		/**
		 * Orders by type, then systemType, then name, so devices of one type land in consecutive
		 * rows of the map. Nodes equal on all three are ordered by logical id, so a TreeSet keeps
		 * each of them.
		 */
		@Override
		public int compare(LogicalNodesConf l1, LogicalNodesConf l2) {
			if (l1.getType() < l2.getType())
				return -1;
			if (l1.getType() > l2.getType())
				return 1;
			if (l1.getSystemType() < l2.getSystemType())
				return -1;
			if (l1.getSystemType() > l2.getSystemType())
				return 1;
			int byName = l1.getName().compareTo(l2.getName());
			return byName != 0 ? byName : l1.getID().compareTo(l2.getID());
		}
	}

	// default position parameters
	final int x0 = 15;
	final int y0 = 15;
	final int x1 = 600;
	final int dx = 15;
	final int dy = 15;

	// store temporary objects between subobjects building
	// loaded file with possibility to clone
	protected Hashtable<Integer, Document> loadedDoc = null;
	protected Hashtable<Integer, String> typesName = null;

	/**
	 * Constructor
	 * 
	 * @param ctx
	 * @param manager
	 */

	public SVGDefaultMap(SessionContext ctx, EntityManager manager) {
		super(ctx, manager);
	}

	/**
	 * Get all logical nodes of one level under this object
	 * 
	 * @param logicalID
	 * @param username to control access
	 * @return sorted set of LogicalNodeConf objects
	 * @throws SVGMnemoException
	 */

	protected TreeSet<LogicalNodesConf> getSubObjects(Long logicalID,
			String username) throws SVGMnemoException {
		TreeSet<LogicalNodesConf> objects = new TreeSet<LogicalNodesConf>(
				new CompareLogical());
		try {
			// LogicalNodes table
			// access
			VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
			String callerGroup = virtual.getGroup(username);

			Vector<LogicalNodesConf> child = virtual.getNodesDownLevel(
					logicalID, callerGroup);
			objects.addAll(child);
			return objects;
		} catch (Exception e) {
			e.printStackTrace();
			// The new exception carries e itself as its cause.
			throw new SVGMnemoException("can't read subobject", e);
		}
	}

	/**
	 * Get empty map template document as string
	 */

	public String getEmtyDocument() {
		// Returns null when the session context can't be obtained or defaultmap.svg doesn't load.
		try {
			ctx = getContext();
		} catch (SVGMnemoException contextException) {
			contextException.printStackTrace();
			return null;
		}
		Document doc = getInitialDocument();
		if (doc == null)
			return null;
		return XMLHelper.XMLToString(doc);
	}
	
	/**
	 * Build map of the logical objects one level under the given object
	 */

	@Override
	public String getSVGDocument(Long logicalID, String username) {
		// Both caches are rebuilt on every call, so templates and type names are shared only
		// within one map build.
		typesName = new Hashtable<Integer, String>();
		loadedDoc = new Hashtable<Integer, Document>();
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

		Document doc = getInitialDocument();
		try {
			if (doc == null)
				throw new SVGMnemoException("can't read defaut map");

			TreeSet<LogicalNodesConf> objects = getSubObjects(logicalID, username);

			if (objects != null) {
				// get all objects, create devices and locate them one by one

				int prev = -10;
				// prev starts at -10 and x at x0, so the first node never opens a new row.
				int x = x0;
				int y = y0;
				int h = 0;
				int w = 0;
				int maxh = 0;

				Iterator<LogicalNodesConf> it = objects.iterator();
				while (it.hasNext()) {
					LogicalNodesConf object = it.next();

					// A change of type starts a new row unless the current row is still empty; y
					// moves down by the tallest device so far plus dy.
					if (object.getType() != prev && x != x0) {
						y += (maxh + dy);
						x = x0;
					}

					prev = object.getType();

					Point p = new Point(x, y);

					Point newp = addDevice(object, doc, p);
					if (newp == p)
						continue;
					// The returned Point holds the device size, not a position: x is width, y is
					// height including the name line. When nothing was added, the given position
					// comes back instead.
					h = (int) newp.getY();
					w = (int) newp.getX();

					x += (w + dx);
					// The row wraps when one more device of the same width would pass x1. Example:
					// width 120 placed at x = 15 leaves x = 150; 150 + 120 + 15 = 285 is within
					// 600, so the row continues.
					if (x + w + dx > x1) {
						x = x0;
						y += (Math.max(maxh, h) + dy);
						maxh = 0;
					} else
						if (h > maxh)
							maxh = h;

				}

				// set view box

				y += (maxh + 2 * dy);
				// Width is fixed at x1 = 600; height is the bottom of the last row plus 2 * dy of
				// margin.
				Element svg = doc.getDocumentElement();
				svg.setAttribute("viewBox", new StringBuilder("0 0 ").append(x1).append(" ").append(y)
						.toString());
				svg.setAttribute("height", Integer.toString(y));
				svg.setAttribute("width", Integer.toString(x1));

				// getting actual data

				it = objects.iterator();
				// This second pass must follow the layout loop because typesName is filled by
				// addDevice. Nodes whose device element isn't in the map are skipped.
				while (it.hasNext()) {
					LogicalNodesConf logical = it.next();
					Element object = doc.getElementById(logical.getObjectID()
							+ ".dev");
					if (object != null) {
						// Without a model (systemType -1) the group type name is shown as the
						// type.
						if (logical.getSystemType() == -1)
							SVGHelper.changeParameter(doc,
									logical.getObjectID() + ".type",
									typesName.get(logical.getType()));
						else
							SVGHelper.changeParameter(doc,
									logical.getObjectID() + ".type",
									typesName.get(logical.getSystemType()));
						SVGHelper.changeParameter(doc, logical.getObjectID()
								+ ".grouptype", typesName.get(logical.getType()));
						SVGHelper.changeParameter(
								doc,
								logical.getObjectID() + ".childseverity", Integer
										.toString(logical.getErrorChild()));
						// Only one of active and severity is written for each node.
						if (logical.getActive() > 0)
							SVGHelper.changeParameter(doc, logical.getObjectID()
									+ ".active",
									Integer.toString(logical.getActive()));
						else
							SVGHelper.changeParameter(doc, logical.getObjectID()
									+ ".severity", Integer.toString(logical
									.getSeverity()));
					}
				}
				return XMLHelper.XMLToString(doc);
			} else
				System.out.println("no child nodes");

		} catch (SVGMnemoException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Gets resource file with map template
	 * @return document with map template
	 */

	protected Document getInitialDocument() {
		// Needs ctx set beforehand; callers treat a null result as failure.
		File svgFile = LocalesHelper.getConfFile("defaultmap.svg", null, ctx);
		return XMLHelper.loadSVGDocument(svgFile);
	}

	/**
	 * Get logical object device from standart device template and add it to the
	 * document (map)
	 * 
	 * @param logical
	 * @param doc
	 * @param point position to put device
	 * @return size of the added device, or the given point if nothing was added
	 */

	protected Point addDevice(LogicalNodesConf logical, Document doc,
			Point point) {
		// Any exception below is printed and the given point is returned.
		try {
			Document docDev = null;
			String parser = XMLResourceDescriptor.getXMLParserClassName();
			SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);

			// check if model has it's specific device file
			// if model type is not normal, this device treeted as unknown

			if (logical.getSystemType() > -1) {
				// Template choice: the model file when systemType > -1, the group file only when
				// systemType is -1, and defobject.svg when neither gave a document. The cache
				// holds an unused clone and each use takes a fresh clone, so edits to one device
				// never reach the cached template.
				Document cache = loadedDoc.get(new Integer(logical
						.getSystemType()));
				if (cache == null) {
					Types model = manager.find(Types.class,
							logical.getSystemType());
					typesName.put(model.getType(), model.getTypeName());
					File svgFile = LocalesHelper.getConfFile("device.svg",
							model.getConfTableName(), ctx);
					if (svgFile.exists()) {
						FileInputStream in = new FileInputStream(svgFile);
						try {
							docDev = f.createDocument("http://www.w3.org/2000/svg", in);
						} finally {
							in.close();
						}
						if (docDev != null)
							loadedDoc.put(new Integer(logical.getSystemType()),
									(Document) docDev.cloneNode(true));
					}
				} else
					docDev = (Document) cache.cloneNode(true);
			}

			// check if object is logical one and has initial information
			// and doesn't have correct model file

			if (logical.getSystemType() == -1 && logical.getType() > -1) {
				// Reached only for nodes without a model; a model whose file is missing falls
				// through to the default device, not to the group file.
				Document cache = loadedDoc.get(new Integer(logical.getType()));
				if (cache == null) {
					Types type = manager.find(Types.class, logical
							.getType());
					typesName.put(type.getType(), type.getTypeName());
					File svgFile = LocalesHelper.getConfFile("device.svg", type
							.getConfTableName(), ctx);
					if (svgFile.exists()) {
						FileInputStream in = new FileInputStream(svgFile);
						try {
							docDev = f.createDocument("http://www.w3.org/2000/svg", in);
						} finally {
							in.close();
						}
						if (docDev != null)
							loadedDoc.put(new Integer(logical.getType()),
									(Document) docDev.cloneNode(true));
					}

				} else
					docDev = (Document) cache.cloneNode(true);
			}

			if (docDev == null) {
				// default device
				Document cache = loadedDoc.get(new Integer(-2));
				// The default device is cached under key -2.
				if (cache == null) {
					File svgFile = LocalesHelper.getConfFile("defobject.svg",
							null, ctx);
					if (svgFile.exists()) {
						FileInputStream in = new FileInputStream(svgFile);
						try {
							docDev = f.createDocument("http://www.w3.org/2000/svg", in);
						} finally {
							in.close();
						}
						// store in map with index -2
						if (docDev != null)
							loadedDoc.put(new Integer(-2),
									(Document) docDev.cloneNode(true));
					}
				} else
					docDev = (Document) cache.cloneNode(true);
			}

			// add device names for further substitution
			if (typesName.get(new Integer(logical.getType())) == null) {
				// Names are stored for both type and systemType, with "" when the row has no name,
				// so later lookups in this build are served from typesName.
				Types type = manager.find(Types.class, logical
						.getType());
				if (type.getTypeName() != null)
					typesName.put(new Integer(logical.getType()), type
							.getTypeName());
				else
					typesName.put(new Integer(logical.getType()), "");
			}

			if (typesName.get(new Integer(logical.getSystemType())) == null) {
				Types type = manager.find(Types.class, logical
						.getSystemType());
				if (type != null && type.getTypeName() != null)
					typesName.put(new Integer(logical.getSystemType()), type
							.getTypeName());
				else
					typesName.put(new Integer(logical.getSystemType()), "");
			}

			if (docDev == null)
			    return point;

			// get dimensions of device box

			Element root = docDev.getDocumentElement();
			String h = root.getAttribute("height");
			String w = root.getAttribute("width");

			// DOM getAttribute yields an empty string for a missing attribute, so a template
			// without width or height fails the parse below and the given point is returned.
			if (h != null && w != null) {
				// Width is at least 120, and 30 is added to height for the name line; an 80 x 40
				// template yields (120, 70).
				int wi = (int) Double.parseDouble(w);
				if (wi < 120)
					wi = 120;
				int hi = (int) Double.parseDouble(h);
				Point newp = new Point(wi, hi + 30);

				// import node from initial document

				Element defdevice = docDev.getElementById("device");
				if (defdevice != null) {
					Element device = (Element) doc.importNode(defdevice, true);
					device.setAttributeNS("satis", "logicalid", Long
							.toString(logical.getID()));
					device.setAttributeNS("satis", "devicetype", typesName
							.get(logical.getSystemType()));

					setRealID(device, logical.getObjectID());
					// A pure translation that moves the device to point.
					device.setAttribute("transform", new StringBuilder(
							"matrix(1,0,0,1,").append((int) point.getX()).append(
							",").append((int) point.getY()).append(")").toString());
					if (doc.getDocumentElement() != null) {
						doc.getDocumentElement().appendChild(device);
						Element nameElement = doc.getElementById(new StringBuilder(
								logical.getObjectID().toString()).append(".name")
								.toString());
						if (nameElement != null) {
							Element visibility = doc.getElementById(new StringBuilder(
									logical.getObjectID().toString()).append(
									".nameVisibility").toString());
							if (visibility != null) {
								visibility.setAttribute("visibility", "visible");
							}
							NodeList nodes = nameElement.getChildNodes();
							// Only the first text or CDATA child takes the name.
							for (int i = 0; i < nodes.getLength(); ++i) {
								Node node = nodes.item(i);
								if (Node.TEXT_NODE == node.getNodeType()
										|| Node.CDATA_SECTION_NODE == node
												.getNodeType()) {
									node.setNodeValue(logical.getName());
									break;
								}
							}
						} else {
							// Without a name element in the template, a label is built hi + dy
							// below the device top, e.g. 40 + 15 = 55, drawn along the template's
							// #textpathelement path.
							Element g = doc.createElement("g");
							g.setAttribute("transform", new StringBuilder(
									"translate(0,").append(hi + dy).append(")")
									.toString());
							g.setAttributeNS("satis", "id", "nameVisibility");
							g.setAttribute("id", new StringBuilder(logical
									.getObjectID().toString()).append(
									".nameVisibility").toString());
							g.setAttribute("visibility", "visible");
							Element name = doc.createElement("text");
							Element textPath = doc.createElement("textPath");
							name.setAttribute("style", "font-size:8pt;");
							textPath.setAttributeNS("satis", "parameter", "yes");
							textPath.setAttributeNS("satis", "id", "name");
							textPath.setAttribute("id", logical.getObjectID()
									+ ".name");
							textPath.setAttribute("xlink:href", "#textpathelement");
							Node text = doc
									.createCDATASection(logical.getName());
							textPath.appendChild(text);
							name.appendChild(textPath);
							g.appendChild(name);
							device.appendChild(g);
						}
					}
				}
				return newp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return point;
	}

}
