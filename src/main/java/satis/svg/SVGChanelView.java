/*
 * Builds the route diagram for one logical node: it loads the route.svg template, binds
 * placeholder elements to real objects from virtual storage, and returns the document as a string.
 * getSVGDocument sorts the node's direct children into sender modem, receiver modem and carrier.
 * changeMap then walks the template and writes ids, names and types onto marked elements. The find
 * helpers climb parent links in virtual storage until they reach a node of the wanted system type.
 * ctx and manager are refreshed at the start of each request and are used by the type and
 * parameter lookups.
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

public class SVGChanelView extends SVGMnemoAbstract implements SVGMnemo {

    public SVGChanelView(SessionContext ctx, EntityManager manager) {
        super(ctx, manager);
    }

    /**
     * Returns null in any of these cases: the context or database connection can't be obtained,
     * the template file is absent, the user has no group, the node has no child list, or a later
     * step throws. Errors are printed, not rethrown.
     */
    @Override
    public String getSVGDocument(Long logicalID, String username) {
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

        File mnemoFile = LocalesHelper.getConfFile("route.svg", "route", ctx);
        if (!mnemoFile.exists()) return null;
        try {
            Document doc = getDefaultMnemo(mnemoFile);
            VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
            String groupName = virtualStorage.getGroup(username);
            if (groupName == null) return null;
            Vector<LogicalNodesConf> children = virtualStorage.getNodesDownLevel(logicalID, groupName);
            if (children == null) return null;
            LogicalNodesConf route = virtualStorage.getNode(logicalID, groupName);

            LogicalNodesConf senderModem = null, receiverModem = null, carrier = null;
            // Roles 4003, 4004 and 25 select senderModem, receiverModem and carrier. If several
            // children share a role, the last one in the list wins. A missing role leaves its
            // variable null, so the matching placeholders stay untouched.
            for (int i = 0; i < children.size(); i++) {
                LogicalNodesConf child = children.get(i);
                if (child.getChildRole() == 4003) senderModem = child;
                if (child.getChildRole() == 4004) receiverModem = child;
                if (child.getChildRole() == 25) carrier = child;
            }
            // Placeholders are bound first. The carrier's parameters are then filled from the type
            // records found by its system type and by its type.
            changeMap(virtualStorage, groupName, doc.getDocumentElement(), route, senderModem, receiverModem, carrier);
            if (carrier != null) {
                Types model = manager.find(Types.class, carrier.getSystemType());
                Types type = manager.find(Types.class, carrier.getType());

                fillObjectParameters(carrier, model, type, doc);
            }

            SVGToolkitServer tools = new SVGToolkitServer(doc);

            // Teleport label: the name parameter becomes site name, slash, teleport name when the
            // teleport's direct parent is a site. For example, teleport T1 under site S gives S /
            // T1. Otherwise the label is just T1.
            if (senderModem != null) {
                LogicalNodesConf t = findTeleport(senderModem, groupName);
                if (t != null) {
                    GeneralObject objt = tools.getObjectImplForID(t.getObjectID());
                    LogicalNodesConf site = getSite(t, groupName);
                    if (site == null) {
                        objt.changeParameter(t.getObjectID() + ".name", t.getName());
                    } else {
                        objt.changeParameter(t.getObjectID() + ".name", site.getName() + " / " + t.getName());
                    }
                }
            }

            // The receiving side gets the same labelling. If both modems resolve to the same
            // teleport, this pass writes the same value again.
            if (receiverModem != null) {
                LogicalNodesConf t = findTeleport(receiverModem, groupName);
                if (t != null) {
                    GeneralObject objt = tools.getObjectImplForID(t.getObjectID());
                    LogicalNodesConf site = getSite(t, groupName);
                    if (site == null) {
                        objt.changeParameter(t.getObjectID() + ".name", t.getName());
                    } else {
                        objt.changeParameter(t.getObjectID() + ".name", site.getName() + " / " + t.getName());
                    }
                }
            }

            return XMLHelper.XMLToString(doc);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    private Document getDefaultMnemo(File mnemoFile) throws SVGMnemoException {
        return XMLHelper.loadSVGDocument(mnemoFile);
    }

    /**
     * Depth-first walk over element children. An element with a non-empty satis:insertrel value is
     * treated as a placeholder, and its subtree is not visited. Elements without the marker are
     * descended into. Unknown marker values are ignored. A null modem, carrier or route, or an
     * unresolved teleport, transponder or satellite, leaves the placeholder unchanged.
     */
    private void changeMap(VirtualStorageProxy virtualStorage, String groupName, Element parent,
            LogicalNodesConf route, LogicalNodesConf senderModem, LogicalNodesConf receiverModem,
            LogicalNodesConf carrier) {

        NodeList nodeList = parent.getChildNodes();
        // The station type record is fetched once per recursion level. It is passed as both model
        // and type when a teleport's parameters are filled.
        Types modelStation = manager.find(Types.class, 4006);

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node instanceof Element) {

                Element element = (Element) node;

                // The namespace URI looked up is the literal string satis, so template markers
                // must be declared in that namespace.
                String attr = element.getAttributeNS("satis", "insertrel");
                if (attr != null && attr.length() > 0) {
                    if (attr.equals("SenderModem")) {
                        if (senderModem != null) {
                            setRealID(element, senderModem.getObjectID(), senderModem.getID());
                            setName(element, senderModem);
                            setType(element, senderModem);
                        }
                    } else if (attr.equals("ReceiverModem")) {
                        if (receiverModem != null) {
                            setRealID(element, receiverModem.getObjectID(), receiverModem.getID());
                            setName(element, receiverModem);
                            setType(element, receiverModem);
                        }
                    } else if (attr.equals("SenderTeleport")) {
                        if (senderModem != null) {
                            LogicalNodesConf t = findTeleport(senderModem, groupName);
                            if (t != null) {
                                setRealID(element, t.getObjectID(), t.getID());
                                // Parameters are filled only for teleports of system type 4006,
                                // the same type findTeleportAsParent stops at. A failure is
                                // printed and the walk goes on.
                                if (t.getSystemType() == 4006) {
                                    try {
                                        fillObjectParameters(t, modelStation, modelStation, parent.getOwnerDocument());
                                    } catch (SVGMnemoException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (attr.equals("ReceiverTeleport")) {
                        if (receiverModem != null) {
                            LogicalNodesConf t = findTeleport(receiverModem, groupName);
                            if (t != null) {
                                setRealID(element, t.getObjectID(), t.getID());
                                if (t.getSystemType() == 4006) {
                                    try {
                                        fillObjectParameters(t, modelStation, modelStation, parent.getOwnerDocument());
                                    } catch (SVGMnemoException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (attr.equals("Carrier")) {
                        if (carrier != null) {
                            setRealID(element, carrier.getObjectID(), carrier.getID());
                        }
                    } else if (attr.equals("Transponder")) {
                        // Transponder and satellite are found by climbing from the carrier's node.
                        // Only the id and name are set for them, not the type.
                        if (carrier != null) {
                            LogicalNodesConf t = findTransponder(carrier, groupName);
                            if (t != null) {
                                setRealID(element, t.getObjectID(), t.getID());
                                setName(element, t);
                            }
                        }
                    } else if (attr.equals("Satellite")) {
                        if (carrier != null) {
                            LogicalNodesConf t = findSatellite(carrier, groupName);
                            if (t != null) {
                                setRealID(element, t.getObjectID(), t.getID());
                                setName(element, t);
                            }
                        }
                    } else if (attr.equals("Route")) {
                        if (route != null) {
                            setRealID(element, route.getObjectID(), route.getID());
                            setName(element, route);
                        }
                    }
                } else changeMap(virtualStorage, groupName, element, route, senderModem, receiverModem, carrier);
            }
        }

    }

    /**
     * Writes the parameter keyed objectID.name across the whole owning document, not only below
     * this element.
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
            if (type != null) {
                String name = type.getName();
                obj.changeParameter(conf.getObjectID() + ".type", name);
            }
        } catch (ServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the display name for the node's system type in the full type table, which is
     * reloaded on every call. The name is written both as the objectID.type parameter and as the
     * element's satis:devicetype attribute. An unknown type changes nothing, and lookup errors are
     * printed.
     */
    private void setType(Element dev, NodesConf conf) {
        int systemType = conf.getSystemType();
        try {
            Hashtable<Integer, TypeDescr> types = TreeTypes.getAllTypes(ctx, manager);
            TypeDescr type = types.get(systemType);
            if (type != null) {
                String name = type.getName();
                SVGHelper.changeParameter(dev.getOwnerDocument(), conf.getObjectID() + ".type", name);
                dev.setAttributeNS("satis", "devicetype", name);
            }
        } catch (ServerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the real id.
     *
     * @param device
     *        the device
     * @param objectID
     *        the object id
     * @param logicalID
     *        the logical id, stored on "dev" elements
     */
    protected void setRealID(Element device, Long objectID, Long logicalID) {
        // The logical id is stored only on elements whose satis:id is exactly dev, and only when a
        // logical id is supplied. Every element then receives the object id through the String
        // overload.
        String id = device.getAttributeNS("satis", "id");
        if (id.length() > 0) {
            if ((id.equals("dev") && logicalID != null)) {

                device.setAttributeNS("satis", "logicalid", logicalID.toString());
            }
        }
        setRealID(device, objectID.toString());

    }

    /**
     * Returns the parent of the teleport if it is a site, otherwise null.
     */
    protected LogicalNodesConf getSite(LogicalNodesConf teleport, String groupName) {
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();

        // Only the direct parent is checked, so a site higher up the tree is not found.
        LogicalNodesConf site = virtualStorage.getNode(teleport.getParent(), groupName);
        if (site != null && site.getSystemType() == 4007) return site;
        return null;

    }

    /**
     * First tries the first logical object linked to the modem's object by lookup kind 3, then
     * climbs its parents to a node of system type 4006. If that yields nothing, it falls back to
     * findTeleportOld.
     */
    protected LogicalNodesConf findTeleport(LogicalNodesConf modem, String groupName) {
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        Vector<LogicalNodesConf> rel = virtualStorage.getLogicalsObjectForObject(modem.getObjectID(), 3, groupName);

        LogicalNodesConf temp = null;
        if (rel != null && !rel.isEmpty()) {
            temp = findTeleportAsParent(rel.get(0), groupName);
        }
        if (temp != null) return temp;

        return findTeleportOld(modem, groupName);

    }

    /**
     * Recursion stops at a node with no parent, at a parent that can't be read in this group, or
     * at the first ancestor of type 4006. The starting object itself is never returned.
     */
    protected LogicalNodesConf findTeleportAsParent(LogicalNodesConf object, String groupName) {
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        if (object.getParent() == null) return null;
        LogicalNodesConf parent = virtualStorage.getNode(object.getParent(), groupName);
        if (parent == null) return null;
        if (parent.getSystemType() == 4006) return parent;
        return findTeleportAsParent(parent, groupName);

    }

    /**
     * Takes whichever entry the modem's teleport Hashtable iterator yields first, so with several
     * entries insertion order does not decide the choice. That teleport's object id is then
     * resolved to a logical node, trying lookup kind 0 before kind 1.
     */
    LogicalNodesConf findTeleportOld(LogicalNodesConf modem, String groupName) {
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        Hashtable<Long, String> teleports = virtualStorage.getTeleport(modem.getObjectID());
        if (teleports == null) return null;
        Set<Map.Entry<Long, String>> teleportSet = teleports.entrySet();
        if (teleportSet == null) return null;
        Iterator<Map.Entry<Long, String>> it = teleportSet.iterator();
        if (it.hasNext()) {
            Long teleportID = it.next().getKey();
            Vector<LogicalNodesConf> lT = virtualStorage.getLogicalsObjectForObject(teleportID, 0, groupName);
            if (lT != null && lT.size() > 0) {
                return lT.get(0);
            }
            lT = virtualStorage.getLogicalsObjectForObject(teleportID, 1, groupName);
            if (lT != null && lT.size() > 0) {
                return lT.get(0);
            }

        }
        return null;
    }

    /**
     * The carrier's object id is passed to getNode as a node id. The satellite is searched among
     * the ancestors of the node found there.
     */
    LogicalNodesConf findSatellite(LogicalNodesConf carrier, String groupName) {
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        LogicalNodesConf spectrumCarrier = virtualStorage.getNode(carrier.getObjectID(), groupName);
        if (spectrumCarrier == null) return null;

        return findSatelliteParent(spectrumCarrier, groupName);

    }

    /**
     * Climbs parents until it finds a node of type SystemUtil.SATELLITE. Returns null when the
     * chain ends first.
     */
    LogicalNodesConf findSatelliteParent(LogicalNodesConf object, String groupName) {
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        if (object.getParent() == null) return null;
        LogicalNodesConf parent = virtualStorage.getNode(object.getParent(), groupName);
        if (parent == null) return null;
        if (parent.getSystemType() == SystemUtil.SATELLITE) return parent;
        return findSatelliteParent(parent, groupName);

    }

    /**
     * Same lookup as findSatellite, but it climbs to the nearest ancestor of type
     * SystemUtil.TRANSPONDER.
     */
    LogicalNodesConf findTransponder(LogicalNodesConf carrier, String groupName) {
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        LogicalNodesConf spectrumCarrier = virtualStorage.getNode(carrier.getObjectID(), groupName);
        if (spectrumCarrier == null) return null;

        return findTransponderParent(spectrumCarrier, groupName);

    }

    LogicalNodesConf findTransponderParent(LogicalNodesConf object, String groupName) {
        VirtualStorageProxy virtualStorage = ServerHelper.getVirtualStorage();
        if (object.getParent() == null) return null;
        LogicalNodesConf parent = virtualStorage.getNode(object.getParent(), groupName);
        if (parent == null) return null;
        if (parent.getSystemType() == SystemUtil.TRANSPONDER) return parent;
        return findTransponderParent(parent, groupName);

    }

}
