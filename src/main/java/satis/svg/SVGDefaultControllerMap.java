/*
 * Collects the objects to draw on a controller's default map. getSubObjects resolves the
 * controller node and takes the first logical object linked to its object by lookup kind 1.
 * getSubObjectsRec then gathers descendants of that object into a TreeSet ordered by
 * CompareLogical.
 */
package satis.svg;

import java.util.TreeSet;
import java.util.Vector;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.server.ServerHelper;

public class SVGDefaultControllerMap extends SVGDefaultMap {

    public SVGDefaultControllerMap(SessionContext ctx, EntityManager manager) {
        super(ctx, manager);
    }

    @Override
    protected TreeSet<LogicalNodesConf> getSubObjects(Long logicalID, String username) throws SVGMnemoException {
        TreeSet<LogicalNodesConf> objects = new TreeSet<LogicalNodesConf>(new CompareLogical());
        try {
            VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
            String callerGroup = virtual.getGroup(username);
            LogicalNodesConf contr = virtual.getNode(logicalID, callerGroup);
            Vector<LogicalNodesConf> contrl = virtual.getLogicalsObjectForObject(contr.getObjectID(), 1, callerGroup);
            // No linked object yields an empty set, not an error. Any exception, including a
            // missing controller node, is reported as SVGMnemoException.
            if (contrl == null || contrl.size() < 1) return objects;
            LogicalNodesConf sContr = contrl.get(0);
            getSubObjectsRec(virtual, callerGroup, sContr, objects);

        } catch (Exception e) {
            e.printStackTrace();
            throw new SVGMnemoException("can't read subobject", e.getCause());
        }
        return objects;
    }

    protected void getSubObjectsRec(VirtualStorageProxy virtual, String callerGroup, LogicalNodesConf parent,
            TreeSet<LogicalNodesConf> objects) throws SVGMnemoException {
        Vector<LogicalNodesConf> children = virtual.getNodesDownLevel(parent.getID(), callerGroup);
        if (children == null) return;
        // Leaves, and children with a non-zero parent role, are added without descending further.
        // Children with role 0 are only searched recursively. Entries the comparator treats as
        // equal are kept once.
        for (int i = 0; i < children.size(); i++) {
            LogicalNodesConf child = children.get(i);
            if (child.isLeaf()) {
                objects.add(child);
                continue;
            }
            if (child.getParentRole() != 0) {
                objects.add(child);
            } else getSubObjectsRec(virtual, callerGroup, child, objects);
        }
    }

}
