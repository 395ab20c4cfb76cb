/*
 * Builds an SVG mnemonic diagram of a duplex channel for a given logical node and user, returning
 * it as an XML string or null on any failure. getSVGDocument loads the duplexchannel.svg template
 * and reads the channel's child routes from the virtual storage for the user's group. It then
 * resolves teleports from the first route and a carrier from either route. changeMap walks the
 * template and binds elements tagged with satis:insertrel to those nodes, after which names and
 * severities are written through SVGToolkitServer. The remaining helpers climb the logical tree
 * through parent links until a node of the wanted system type is found.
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
 * Holds no state beyond the ctx and manager fields inherited from SVGMnemoAbstract, which
 * getSVGDocument refreshes on every call and setType reads.
 */
public class SVGDuplexChannelView extends SVGMnemoAbstract implements
		SVGMnemo {

	public SVGDuplexChannelView(SessionContext ctx, EntityManager manager) {
		super(ctx, manager);
	}

	@Override
	public String getSVGDocument(Long logicalID, String username) {
		try {
			// ctx and manager are reassigned on each call so later lookups use a fresh context and
			// database connection; a failure in either ends the call with null.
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
		
		File mnemoFile = LocalesHelper.getConfFile("duplexchannel.svg", "DuplexChannel", ctx); 
		// A missing template yields null instead of an exception.
		if(!mnemoFile.exists()) {
			return null;
		}
		
		try {
			Document doc = getDefaultMnemo(mnemoFile);
			
			VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
			
			// Every storage lookup below is scoped by this group; a user with no group gets no
			// diagram.
			String groupName = virtualStorage.getGroup(username);
			if(groupName == null) {
				return null;
			}

			Vector<LogicalNodesConf> children = virtualStorage.getNodesDownLevel(
					logicalID, groupName);

			if(children == null) {
				return null;
			}
			
			LogicalNodesConf channel = virtualStorage.getNode(logicalID, groupName); 
			LogicalNodesConf route1 = null;
			LogicalNodesConf route2 = null;
			LogicalNodesConf teleport1 = null;
			LogicalNodesConf teleport2 = null;
			LogicalNodesConf carrier = null;
			
			// children with role 4002 are the channel's routes
			for (int i = 0; i < children.size(); i++) {
				LogicalNodesConf child = children.get(i);	
				if(child.getChildRole() == 4002) {
					if(route1 == null) {
						route1 = child;
					} else {
						route2 = child;
					}
				}
			}
			
			// Teleports are taken only from route1; without route1 both teleport slots stay null
			// and changeMap leaves their template elements unbound.
			if(route1 != null) {	
				teleport1 = findTeleport1(virtualStorage, groupName, route1);
				teleport2 = findTeleport2(virtualStorage, groupName, route1);
			}
			
			
			if(route1 != null) {
				carrier = findCarrier(virtualStorage, groupName, route1);
			}
			
			// route2 is consulted only when route1 is missing or has no role-25 child.
			if((carrier == null) && (route2 != null)) {
				carrier = findCarrier(virtualStorage, groupName, route2);
			}
				
			// Null nodes are passed through unchanged; changeMap simply leaves their tagged
			// elements as they are in the template.
			changeMap(doc.getDocumentElement(), channel, route1, route2, teleport1, teleport2, carrier, groupName);
			
			if (channel != null) {
				// The channel's system type and type are both used as primary keys of Types; find
				// returns null for an unknown key and that null is handed on to
				// fillObjectParameters.
				Types model = manager.find(Types.class, channel.getSystemType());
				Types type = manager.find(Types.class, channel.getType());
				fillObjectParameters(channel, model, type, doc);
			}
			
			// The toolkit is built only after changeMap and fillObjectParameters have altered the
			// document, so it works on the updated tree.
			SVGToolkitServer tools = new SVGToolkitServer(doc);
			GeneralObject objt;
			if(teleport1 != null) {
				objt = tools.getObjectImplForID(teleport1.getObjectID());
				if(objt != null) {
					// A teleport label gets a site prefix when its parent is a site, for example
					// site North and teleport TP-1 give "North / TP-1"; otherwise the bare
					// teleport name is used.
					LogicalNodesConf site = getSite(teleport1, groupName);
					if(site == null) {
						objt.changeParameter(teleport1.getObjectID() + ".name", teleport1
								.getName());	
					} else {
						objt.changeParameter(teleport1.getObjectID() + ".name", site.getName() + " / " 
								+teleport1.getName());	
					}				

				}
			}
			
			// Same labelling as for teleport1, applied independently, so one teleport can carry a
			// site prefix while the other does not.
			if(teleport2 != null) {
				objt = tools.getObjectImplForID(teleport2.getObjectID());
				if(objt != null) {
					LogicalNodesConf site = getSite(teleport2, groupName);
					if(site == null) {
						objt.changeParameter(teleport2.getObjectID() + ".name", teleport2
								.getName());	
					} else {
						objt.changeParameter(teleport2.getObjectID() + ".name", site.getName() + " / " 
								+teleport2.getName());	
					}				

				}
			}			
			
			// The value is the route's getErrorChild result as a decimal string, e.g. 2 becomes
			// "2"; a route whose object the toolkit cannot find is skipped silently.
			if(route2 != null) {
				objt = tools.getObjectImplForID(route2.getObjectID());
				if(objt != null) {
					objt.changeParameter(route2.getObjectID()+ ".childseverity",  Integer.toString(route2.getErrorChild()));
				}
			}
			
			if(route1 != null) {
				objt = tools.getObjectImplForID(route1.getObjectID());
				if(objt != null) {
					objt.changeParameter(route1.getObjectID()+ ".childseverity",  Integer.toString(route1.getErrorChild()));
				}
			}
			
			return XMLHelper.XMLToString(doc);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Looks only one level up: the teleport's direct parent counts as its site only when its
	 * system type matches, and a site further up is never found.
	 */
	protected  LogicalNodesConf getSite(LogicalNodesConf teleport, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
		LogicalNodesConf site = virtualStorage.getNode(teleport.getParent(), groupName);
		// system type 4007 marks a site
		if(site != null && site.getSystemType() == 4007) {
			return site;
		}
		 
		return null;
	}


	/**
	 * Returns the teleport behind the first role-4003 child of the route; if that child yields no
	 * teleport the search ends with null rather than trying another 4003 child.
	 */
	private LogicalNodesConf findTeleport1(VirtualStorageProxy virtualStorage, String groupName,
			LogicalNodesConf route) {
		
		Vector<LogicalNodesConf> children = virtualStorage.getNodesDownLevel(
				route.getID(), groupName);
		if(children == null) {
			return null;
		}
		
		for (int i = 0; i < children.size(); i++) {
			LogicalNodesConf child = children.get(i);	
			if(child.getChildRole() == 4003) {
				return findTeleport(child, groupName);
			}
		}	
		
		return null;
	}
	
	/**
	 * Mirror of findTeleport1 for role 4004, with the same first-match rule.
	 */
	private LogicalNodesConf findTeleport2(VirtualStorageProxy virtualStorage, String groupName,
			LogicalNodesConf route) {
		
		Vector<LogicalNodesConf> children = virtualStorage.getNodesDownLevel(
				route.getID(), groupName);
		if(children == null) {
			return null;
		}
		
		for (int i = 0; i < children.size(); i++) {
			LogicalNodesConf child = children.get(i);	
			if(child.getChildRole() == 4004) {
				return findTeleport(child, groupName);
			}
		}	
		
		return null;
	}	
	
	/**
	 * Returns the first role-25 child itself without resolving it further; findSatellite later
	 * climbs from it.
	 */
	private LogicalNodesConf findCarrier(VirtualStorageProxy virtualStorage, String groupName,
			LogicalNodesConf route) {
		
		Vector<LogicalNodesConf> children = virtualStorage.getNodesDownLevel(
				route.getID(), groupName);
		if(children == null) {
			return null;
		}
		
		for (int i = 0; i < children.size(); i++) {
			LogicalNodesConf child = children.get(i);	
			if(child.getChildRole() == 25) {
				return child;
			}
		}	
		
		return null;
	}

	private Document getDefaultMnemo(File mnemoFile) throws SVGMnemoException {		
		return XMLHelper.loadSVGDocument(mnemoFile);
	}

	/**
	 * Depth-first walk over element children: an element carrying satis:insertrel is handled and
	 * its subtree is not searched, while an untagged element is descended into. A tag with an
	 * unrecognised value, or one whose node is null, leaves the element unchanged.
	 */
	private void changeMap(Element parent, LogicalNodesConf channel, LogicalNodesConf route1, LogicalNodesConf route2, LogicalNodesConf tp1, 
			LogicalNodesConf tp2, LogicalNodesConf carrier, String groupName) {
		NodeList nodeList = parent.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element) {
				Element element = (Element) node;
				String attr = element.getAttributeNS("satis", "insertrel");
				if (attr != null && attr.length() > 0) {
					if (attr.equals("Teleport1")) {
						if(tp1 != null) {
							setRealID(element, tp1.getObjectID(), tp1.getID());
						}
					} 
					else if (attr.equals("Teleport2")) {
						if(tp2 != null) {
							setRealID(element, tp2.getObjectID(), tp2.getID());
						}
					} 					
	
					else if (attr.equals("Route1")) {
						if (route1 != null) {
							setRealID(element, route1.getObjectID(),
									route1.getID());
						}
					}
	
					else if (attr.equals("Route2")) {
						if (route2 != null) {
							setRealID(element, route2.getObjectID(),
									route2.getID());
						}
					} else if (attr.equals("Satellite")) {
						if (carrier != null) {
							// The satellite is derived from the carrier once per Satellite-tagged
							// element, repeating the upward search each time.
							LogicalNodesConf t = findSatellite(carrier, groupName);
							if (t != null) {
								setRealID(element, t.getObjectID(),
										t.getID());
								setName(element, t);
							}
						}
					} else if (attr.equals("Channel")) {
						if(channel != null) {
							setRealID(element, channel.getObjectID(), channel.getID());	
							setName(element, channel);
						}
					}
				} else {
					changeMap(element, channel, route1, route2,  tp1,
							 tp2,  carrier,  groupName);
				}
			}
		}
	}	


	
	/**
	 * Writes the node name into the document-level parameter "<objectID>.name"; the element is
	 * used only to reach its owner document.
	 */
	private void setName(Element dev, NodesConf conf) {
		SVGHelper.changeParameter(dev.getOwnerDocument(), conf.getObjectID() + ".name", conf.getName());
	}
	
	@SuppressWarnings("unused")
	private void setType(GeneralObject obj, NodesConf conf) {
		int systemType = conf.getSystemType();
		try {
			Hashtable<Integer, TypeDescr> types = TreeTypes.getAllTypes(ctx, manager);
			TypeDescr type = types.get(systemType);
			if(type != null) {
				String name = type.getName();
				obj.changeParameter(conf.getObjectID() + ".type", name);
			}
		} catch (ServerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets both the "<objectID>.type" parameter and the element's satis:devicetype attribute to
	 * the type name; a system type absent from the table changes nothing, and a ServerException is
	 * printed and swallowed.
	 */
	private void setType(Element dev, NodesConf conf) {
		int systemType = conf.getSystemType();
		try {
			Hashtable<Integer, TypeDescr> types = TreeTypes.getAllTypes(ctx, manager);
			TypeDescr type = types.get(systemType);
			if(type != null) {
				String name = type.getName();
				SVGHelper.changeParameter(dev.getOwnerDocument(), conf.getObjectID() + ".type", name);
				dev.setAttributeNS("satis", "devicetype", name);
			}
		} catch (ServerException e) {
			e.printStackTrace();
		}
	}		

	/**
	 * The logicalid attribute is added only to elements whose satis:id is exactly "dev"; the
	 * object ID goes to the string overload in every case, so objectID must not be null.
	 */
	protected void setRealID(Element device, Long objectID, Long logicalID) {
		String id = device.getAttributeNS("satis", "id");
		if (id.length() > 0 && id.equals("dev")) {
			if (logicalID != null) {
				device.setAttributeNS("satis", "logicalid", logicalID
						.toString());
			}
		}
		setRealID(device, objectID.toString());
	}
	
	/**
	 * The relation lookup is tried first and only its first result is climbed; findTeleportOld
	 * runs only when that gives nothing.
	 */
	protected LogicalNodesConf findTeleport(LogicalNodesConf modem, String groupName) {

		VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();

		// 1. Ищем в записях, что абонентское устройство входит в телепорт
		Vector<LogicalNodesConf> rel = virtualStorage.getLogicalsObjectForObject(modem.getObjectID(),
				3,
				groupName);
		
		LogicalNodesConf temp = null;
		if (rel != null) {
			if (!rel.isEmpty()) {
				temp = findTeleportAsParent(rel.get(0), groupName);
			}
		}
		
		if (temp != null) {
			return temp;
		}

		// 2. ищем в объектных данных 
		return findTeleportOld(modem, groupName);
	}
	
	/**
	 * Recursively climbs parent links until a node of system type 4006 is reached; the starting
	 * node itself is never tested, and a missing parent link or node ends the climb with null.
	 */
	protected LogicalNodesConf findTeleportAsParent(LogicalNodesConf object, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();

		if (object.getParent() == null) {
			return null;
		}

		LogicalNodesConf parent = virtualStorage.getNode(
				object.getParent(), groupName);

		if (parent == null) {
			return null;
		}

		if (parent.getSystemType() == 4006) {
			return parent;
		} else {
			return findTeleportAsParent(parent, groupName);
		}
	}
	
	LogicalNodesConf findTeleportOld(LogicalNodesConf modem, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
		// Keys of the returned table are treated as teleport object IDs; the string values are not
		// used.
		Hashtable<Long, String> teleports = virtualStorage.getTeleport(modem
				.getObjectID());

		if (teleports == null) {
			return null;
		}

		Set<Map.Entry<Long, String>> teleportSet = teleports.entrySet();
		if (teleportSet == null) {
			return null;
		}

		// only the first teleport entry is considered
		Iterator<Map.Entry<Long, String>> it = teleportSet.iterator();
		if (it.hasNext()) {
			Long teleportID = it.next().getKey();

			// The logical node is looked up with argument 0 first and, only when that gives
			// nothing, with argument 1; the first element of the first non-empty result wins.
			Vector<LogicalNodesConf> lT = virtualStorage
					.getLogicalsObjectForObject(teleportID,
							0, groupName);
			
			if(lT != null) {
				if(lT.size() > 0) {
					return lT.get(0);
				}
			}
			
			lT = virtualStorage
					.getLogicalsObjectForObject(teleportID,
							1, groupName);
			
			if(lT != null) {
				if(lT.size() > 0) {
					return lT.get(0);
				}
			}
			
		}

		return null;
	}	
	
	
	/**
	 * The carrier's object ID, not its logical ID, is used as the node key here, and the climb
	 * starts from that node's parent.
	 */
	LogicalNodesConf findSatellite(LogicalNodesConf carrier, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
		LogicalNodesConf spectrumCarrier = virtualStorage.getNode(
				carrier.getObjectID(), groupName);
		if(spectrumCarrier == null) {
			return null;
		}
		
		return findSatelliteParent(spectrumCarrier, groupName);
	}
	
	/**
	 * Same parent climb as findTeleportAsParent, but stopping at SystemUtil.SATELLITE; a missing
	 * parent ends with null.
	 */
	LogicalNodesConf findSatelliteParent(LogicalNodesConf object, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();

		if (object.getParent() == null) {
			return null;
		}

		LogicalNodesConf parent = virtualStorage.getNode(
				object.getParent(), groupName);
		
		if(parent == null) {
			return null;
		}

		if (parent.getSystemType() == SystemUtil.SATELLITE) {
			return parent;
		} else {
			return findSatelliteParent(parent, groupName);
		}
	}

	
	/**
	 * Same lookup as findSatellite, ending at the transponder instead of the satellite.
	 */
	LogicalNodesConf findTransponder(LogicalNodesConf carrier, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
		LogicalNodesConf spectrumCarrier = virtualStorage.getNode(
				carrier.getObjectID(), groupName);
		if(spectrumCarrier == null) {
			return null;
		}
		
		return findTransponderParent(spectrumCarrier, groupName);
	}
	
	/**
	 * Climbs parent links until SystemUtil.TRANSPONDER is reached; the starting node is not
	 * tested, and a missing parent ends with null.
	 */
	LogicalNodesConf findTransponderParent(LogicalNodesConf object, String groupName) {
		VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();

		if (object.getParent() == null) {
			return null;
		}

		LogicalNodesConf parent = virtualStorage.getNode(
				object.getParent(), groupName);
		
		if(parent == null) {
			return null;
		}

		if (parent.getSystemType() == SystemUtil.TRANSPONDER) {
			return parent;
		} else {
			return findTransponderParent(parent, groupName);
		}
	}

}
