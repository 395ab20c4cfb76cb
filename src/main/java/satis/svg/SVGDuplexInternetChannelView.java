/*
 * Builds the SVG diagram of a duplex internet channel for one logical node as seen by one user,
 * returning it as an XML string, or null when any step fails. getSVGDocument loads a template,
 * resolves the user's group and walks virtual storage from the channel down to its routes (child
 * role 4002), its router (child role 96), the endpoints found through each route, the carrier
 * (child role 25) and, from the carrier, a satellite ancestor. changeMap then binds the template
 * elements that carry a satis insertrel attribute to these nodes. After that, names and route
 * child severities are filled in, and a drawing of the router is appended when one exists. The
 * ancestor searches climb getParent links in the user's group until a system type matches or the
 * chain ends.
 */
package satis.svg;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

import satis.clientfe.ServerException;
import satis.clientfe.TypeDescr;
import satis.clientfe.server.TreeTypes;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;
import satis.spectrum.sm.SystemUtil;
import satis.svg.objects.GeneralObject;
import satis.svg.util.SVGToolkitServer;

/**
 * Класс используется для получения мнемосхемы дуплексного Интернет канала.
 */
public class SVGDuplexInternetChannelView extends SVGMnemoAbstract implements SVGMnemo {

	public SVGDuplexInternetChannelView(SessionContext ctx,
			EntityManager manager) {
		super(ctx,manager);
	}
	
	@Override
	public String getSVGDocument(Long logicalID,String username) {
		
		// The inherited ctx and manager fields are refreshed here, before anything else. The
		// template lookup, the JPA finds and the switch or router sub-views built later all read
		// these fields.
		try {
			ctx = getContext();
		} catch (SVGMnemoException e) {
			e.printStackTrace();
			return null;
		}
		try {
			manager = getDBConnection();
		} catch (SVGMnemoException e) {
			e.printStackTrace();
			return null;
		}
		
		File mnemoFile = LocalesHelper.getConfFile("duplexchannel.svg",
				"DuplexChannel", ctx);
		if (!mnemoFile.exists()) {
			return null;
		}
		try {
			Document doc = getDefaultMnemo(mnemoFile);

			VirtualStorageProxy virtualStorage = ServerHelper
					.getVirtualStorage();
			// Every later storage query is scoped by this group, so without one nothing can be
			// resolved and null is returned.
			String groupName = virtualStorage.getGroup(username);
			if (groupName == null) {
				return null;
			}
			Vector<LogicalNodesConf> children = virtualStorage
					.getNodesDownLevel(logicalID, groupName);
			if (children == null) {
				return null;
			}
			
			LogicalNodesConf channel = virtualStorage.getNode(logicalID,
					groupName);

			LogicalNodesConf route1 = null;
			LogicalNodesConf route2 = null;
			LogicalNodesConf teleport1 = null;
			LogicalNodesConf teleport2 = null;
			LogicalNodesConf carrier = null;
			LogicalNodesConf router = null;

			// 4002 - маршрут канала, 96 - интернет-маршрутизатор
			for (int i = 0; i < children.size(); i++) {
				LogicalNodesConf child = children.get(i);
				if (child.getChildRole() == 4002) {
					if (route1 == null) {
						route1 = child;
					} else {
						route2 = child;
					}
				} else if (child.getChildRole() == 96) {
					router = child;
				}
			}

			// Both endpoints are taken from route1 only; route2 contributes just a fallback
			// carrier and its own severity.
			if (route1 != null) {
				teleport1 = findTeleport1(virtualStorage, groupName, route1);
				teleport2 = findTeleport2(virtualStorage, groupName, route1);
			}

			if (route1 != null) {
				carrier = findCarrier(virtualStorage, groupName, route1);
			}
			// The carrier comes from route2 only when route1 is absent or has no role-25 child.
			if (carrier == null && route2 != null) {
				carrier = findCarrier(virtualStorage, groupName, route2);
			}

			changeMap(doc.getDocumentElement(), channel, route1, route2,
					teleport1, teleport2, carrier, groupName);

			// When the channel node is not visible in the group, only the parts bound by changeMap
			// are filled in. Model and type are looked up by system type and by type respectively.
			if (channel != null) {
				Types model = manager.find(Types.class, channel
						.getSystemType());
				Types type = manager.find(Types.class, channel.getType());
				fillObjectParameters(channel, model, type, doc);
			}
			
			SVGToolkitServer tools = new SVGToolkitServer(doc);

			// The endpoint label is prefixed with its site when getSite finds one, e.g. site
			// "North" and endpoint "M1" give "North / M1".
			if (teleport1 != null) {
				GeneralObject objt = tools.getObjectImplForID(teleport1
						.getObjectID());
				if (objt != null) {
					LogicalNodesConf site = getSite(teleport1, groupName);
					if (site == null) {
						objt.changeParameter(teleport1.getObjectID() + ".name",
								teleport1.getName());
					} else {
						objt.changeParameter(teleport1.getObjectID() + ".name",
								site.getName() + " / " + teleport1.getName());
					}
				}
			}
			
			if (teleport2 != null) {
				GeneralObject objt = tools.getObjectImplForID(teleport2
						.getObjectID());
				if (objt != null) {
					LogicalNodesConf site = getSite(teleport2, groupName);
					if (site == null) {
						objt.changeParameter(teleport2.getObjectID() + ".name",
								teleport2.getName());
					} else {
						objt.changeParameter(teleport2.getObjectID() + ".name",
								site.getName() + " / " + teleport2.getName());
					}
				}
			}

			// The childseverity parameter is set to the route's getErrorChild value as a decimal
			// string.
			if (route2 != null) {
				GeneralObject objt = tools.getObjectImplForID(route2
						.getObjectID());
				if (objt != null) {
					objt.changeParameter(route2.getObjectID() + ".childseverity",
							Integer.toString(route2.getErrorChild()));
				}
			}

			if (route1 != null) {
				GeneralObject objt = tools.getObjectImplForID(route1
						.getObjectID());
				if (objt != null) {
					objt.changeParameter(route1.getObjectID() + ".childseverity",
							Integer.toString(route1.getErrorChild()));
				}
			}

			// addInternetPort may return a different, concatenated document, so doc is reassigned
			// before serialisation.
			if (router != null) {
				doc = addInternetPort(doc, router, groupName);
			}
			
			return XMLHelper.XMLToString(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only the direct parent is checked: it is returned when its system type is 4007, otherwise
	 * null, with no further climbing.
	 */
	protected LogicalNodesConf getSite(LogicalNodesConf teleport, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper
				.getVirtualStorage();
		LogicalNodesConf site = virtualStorage.getNode(teleport.getParent(), groupName);
		if(site != null && site.getSystemType() == 4007) {
			return site;
		}
		return null;
	}

	/**
	 * A node of system type 97 is drawn by SVGSwitchView and one of type 100 by SVGRouterView; any
	 * other type, or a null drawing, leaves main unchanged. Both documents are cast to SVGDocument
	 * for concatenation.
	 */
	private Document addInternetPort(Document main, LogicalNodesConf node,
			String groupName) {
		Document port = null;
		if (node.getSystemType() == 97) {
			SVGSwitchView switchView = new SVGSwitchView(ctx, manager);
			port = switchView.getDevice(node, groupName);
		} else if (node.getSystemType() == 100) {
			SVGRouterView routerView = new SVGRouterView(ctx, manager);
			port = routerView.getDevice(node, groupName);
		}
		if (port != null) {
	    	main = ConcateDocumnets.concate(new SVGDocument[] { (SVGDocument) main,
	        (SVGDocument) port }, null);
		}
		return main;

	}

	/**
	 * Takes the first direct child of the route with role 4003 and resolves it through
	 * findTeleport; later matching children are ignored.
	 */
	private LogicalNodesConf findTeleport1(
			VirtualStorageProxy virtualStorage, String groupName,
			LogicalNodesConf route) {
		Vector<LogicalNodesConf> children = virtualStorage.getNodesDownLevel(route.getID(), groupName);
		if(children==null) {
			return null;
		}
		for(int i=0;i<children.size();i++) {
			LogicalNodesConf child = children.get(i);
			if(child.getChildRole() == 4003) {
				return findTeleport(child, groupName);
			}
		}
		return null;
	}

	/**
	 * Same as findTeleport1 but for child role 4004.
	 */
	private LogicalNodesConf findTeleport2(
			VirtualStorageProxy virtualStorage, String groupName,
			LogicalNodesConf route) {
		Vector<LogicalNodesConf> children = virtualStorage.getNodesDownLevel(route.getID(), groupName);
		if(children==null) {
			return null;
		}
		for(int i=0;i<children.size();i++) {
			LogicalNodesConf child = children.get(i);
			if(child.getChildRole() == 4004) {
				return findTeleport(child, groupName);
			}
		}
		return null;
	}

	/**
	 * Returns the first role-25 child itself, without further resolution; findSatellite later
	 * starts from its object ID.
	 */
	private LogicalNodesConf findCarrier(VirtualStorageProxy virtualStorage,
			String groupName, LogicalNodesConf route) {

		Vector<LogicalNodesConf> children = virtualStorage.getNodesDownLevel(route
				.getID(), groupName);
		if (children == null) {
			return null;
		}
		for (int i = 0; i < children.size(); i++) {
			LogicalNodesConf child = children.get(i);
			if (child.getChildRole() == 25) {
				return child;
			}
		}
		return null;
	}

	private Document getDefaultMnemo(File mnemoFile)
			throws SVGMnemoException {
		return XMLHelper.loadSVGDocument(mnemoFile);
	}

	/**
	 * Depth-first over element children. An element with a non-empty insertrel is bound and not
	 * descended into, so markers nested inside it are never seen. An unrecognised insertrel value
	 * is skipped without descent as well. A null target leaves its element as it is in the
	 * template. The satellite is looked up again for every Satellite marker.
	 */
	private void changeMap(Element parent, LogicalNodesConf channel,
			LogicalNodesConf route1, LogicalNodesConf route2,
			LogicalNodesConf tp1, LogicalNodesConf tp2, LogicalNodesConf carrier,
			String groupName) {
		NodeList nodeList = parent.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				String attr = element.getAttributeNS("satis", "insertrel");
				if (attr != null && attr.length() > 0) {
					if (attr.equals("Teleport1")) {
						if (tp1 != null) {
							setRealID(element, tp1.getObjectID(), tp1.getID());
						}
					} else if (attr.equals("Teleport2")) {
						if (tp2 != null) {
							setRealID(element, tp2.getObjectID(), tp2.getID());
						}
					} else if (attr.equals("Route1")) {
						if (route1 != null) {
							setRealID(element, route1.getObjectID(), route1
									.getID());
						}
					} else if (attr.equals("Route2")) {
						if (route2 != null) {
							setRealID(element, route2.getObjectID(), route2
									.getID());
						}
					} else if (attr.equals("Satellite")) {
						if (carrier != null) {
							LogicalNodesConf satellite = findSatellite(carrier,
									groupName);
							if (satellite != null) {
								setRealID(element, satellite.getObjectID(),
										satellite.getID());
								setName(element, satellite);
							}
						}
					} else if (attr.equals("Channel")) {
						if (channel != null) {
							setRealID(element, channel.getObjectID(), channel
									.getID());
							setName(element, channel);
						}
					}
				} else {
					changeMap(element, channel, route1, route2, tp1, tp2, carrier,
							groupName);
				}
			}
		}
	}

	/**
	 * Writes the node name into the document parameter named objectID plus ".name", e.g.
	 * "123.name".
	 */
	private void setName(Element dev, NodesConf conf) {
		SVGHelper.changeParameter(dev.getOwnerDocument(), conf
				.getObjectID()
				+ ".name", conf.getName());
	}

	private void setType(GeneralObject obj, NodesConf conf) {
		int systemType = conf.getSystemType();
		try {
			Hashtable<Integer, TypeDescr> types = TreeTypes
					.getAllTypes(ctx, manager);
			TypeDescr type = types.get(systemType);
			if (type != null) {
				String name = type.getName();
				obj.changeParameter(conf.getObjectID()
						+ ".type", name);
			}
		} catch (ServerException e) {
			e.printStackTrace();
		}
	}

	private void setType(Element dev, NodesConf conf) {
		int systemType = conf.getSystemType();
		try {
			Hashtable<Integer, TypeDescr> types = TreeTypes
					.getAllTypes(ctx, manager);
			TypeDescr type = types.get(systemType);
			if (type != null) {
				String name = type.getName();
				SVGHelper.changeParameter(dev.getOwnerDocument(), conf
						.getObjectID()
						+ ".type", name);
				dev.setAttributeNS("satis", "devicetype", name);
			}
		} catch (ServerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A logicalid attribute is added only when the element's satis id is "dev" and a logical ID is
	 * given. objectID must not be null, since toString is called on it.
	 */
	protected void setRealID(Element device, Long objectID, Long logicalID) {
		String id = device.getAttributeNS("satis", "id");
		if (id.length() > 0) {
			if (id.equals("dev")) {
				if (logicalID != null) {
					device.setAttributeNS("satis", "logicalid", logicalID
							.toString());
				}
			}
		}
		setRealID(device, objectID.toString());
	}

	/**
	 * First tries the first logical object returned for the modem's object with argument 3 and
	 * climbs from it to an ancestor of system type 4006. Only when that yields nothing does it
	 * fall back to findTeleportOld.
	 */
	protected LogicalNodesConf findTeleport(LogicalNodesConf modem, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper
			.getVirtualStorage();
        LogicalNodesConf temp = null;
		Vector<LogicalNodesConf> rel = virtualStorage.getLogicalsObjectForObject(
				modem.getObjectID(), 3,groupName);
		if (rel != null && !rel.isEmpty()) {
			temp = findTeleportAsParent(rel.get(0),groupName);
		}
		if(temp!=null) {
			return temp;
		}
		return findTeleportOld(modem,groupName);
	}
	
	/**
	 * Recurses parent by parent; returns null at a node without a parent or when a parent is not
	 * visible in the group.
	 */
	protected LogicalNodesConf findTeleportAsParent(LogicalNodesConf object,String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper
		.getVirtualStorage();
	
		if(object.getParent()==null) {
			return null;
		}
		LogicalNodesConf parent = virtualStorage.getNode(object.getParent(), groupName);
		if(parent == null) {
			return null;
		}
		if(parent.getSystemType()==4006) {
			return parent;
		}
		return findTeleportAsParent(parent,groupName);
	}
	
	/**
	 * Only the first entry of the Hashtable is used. Hashtable iteration order is unspecified, so
	 * with several entries the chosen key does not follow insertion. For that key, the first
	 * logical object for argument 0 is returned, or else the first one for argument 1.
	 */
	LogicalNodesConf findTeleportOld(LogicalNodesConf modem,
			String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper
				.getVirtualStorage();
		Hashtable<Long, String> teleports = virtualStorage.getTeleport(modem
				.getObjectID());
		if (teleports == null) {
			return null;
		}
		Set<Map.Entry<Long,String>> teleportSet = teleports.entrySet();
		if (teleportSet == null) {
			return null;
		}
		Iterator<Map.Entry<Long,String>> it = teleportSet.iterator();
		if (it.hasNext()) {
			Long teleportID = it.next().getKey();
			Vector<LogicalNodesConf> lT = virtualStorage
					.getLogicalsObjectForObject(teleportID, 0,groupName);
			if (lT != null && lT.size() > 0) {
				return lT.get(0);
			} else {
				lT = virtualStorage.getLogicalsObjectForObject(teleportID,
						1,groupName);
				if (lT != null && lT.size() > 0) {
					return lT.get(0);
				}
			}
		}
		// Конец поисков телепорта.
		return null;
	}
	
	/**
	 * The carrier's object ID, not its logical ID, is used to fetch the starting node, and the
	 * climb then looks for a SystemUtil.SATELLITE ancestor.
	 */
	LogicalNodesConf findSatellite(LogicalNodesConf carrier, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage(); 
		LogicalNodesConf spectrumCarrier = virtualStorage.getNode(carrier.getObjectID(),
				groupName);
		if (spectrumCarrier == null) {
			return null;
		}
		return findSatelliteParent(spectrumCarrier, groupName);
	
	}
	
	/**
	 * Same climbing pattern as findTeleportAsParent, but matching SystemUtil.SATELLITE.
	 */
	LogicalNodesConf findSatelliteParent(LogicalNodesConf object, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper .getVirtualStorage();
	
		if(object.getParent()==null) {
			return null;
		}
		LogicalNodesConf parent = virtualStorage.getNode(object.getParent(), groupName);
		if(parent == null) {
			return null;
		}
		if(parent.getSystemType()==SystemUtil.SATELLITE) {
			return parent;
		}
		return findSatelliteParent(parent,groupName);
	}

	LogicalNodesConf findTransponder(LogicalNodesConf carrier, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper
				.getVirtualStorage();
		LogicalNodesConf spectrumCarrier = virtualStorage.getNode(carrier
				.getObjectID(), groupName);
		if (spectrumCarrier == null) {
			return null;
		}
		return findTransponderParent(spectrumCarrier, groupName);
	
	}
	
	LogicalNodesConf findTransponderParent(LogicalNodesConf object, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper
				.getVirtualStorage();
	
		if(object.getParent()==null) {
			return null;
		}
		LogicalNodesConf parent = virtualStorage.getNode(object.getParent(), groupName);
		if(parent == null) {
			return null;
		}
		if(parent.getSystemType()==SystemUtil.TRANSPONDER) {
			return parent;
		}
		return findTransponderParent(parent,groupName);
	}

}
