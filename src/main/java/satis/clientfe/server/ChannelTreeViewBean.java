/*
 * Builds, for the caller's security group, a list of route entries under a tree node and fills
 * each with its channel, transponder, satellite, stations and sites. getRoutes collects route
 * nodes in one of two ways: by walking down the channel tree, or, for a node of another tree, by
 * mapping objects into the channel tree and climbing to their route ancestor. fillRouters then
 * resolves the related nodes through the shared virtual storage proxy, and fillSystemParam sets a
 * channel code read from the database. Cross-tree lookups go through findObject, which maps an
 * object into another tree and climbs parents with findObjectAsParent until a system type or type
 * matches.
 */
package satis.clientfe.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;

import satis.clientfe.ChannelTreeView;
import satis.clientfe.RouteInstance;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoring.GeneralOperation;
import satis.monitoringdata.MonitoringConstants.TreeConstants;
import satis.monitoringdata.MonitoringConstants.TypesConstants;
import satis.server.ServerHelper;

@Stateless(name = "ChannelTreeViewBean")
@SecurityDomain("satis")
@Remote(ChannelTreeView.class)
@RemoteBindings({
@RemoteBinding(jndiBinding = "ChannelTreeViewRemote"),
@RemoteBinding(jndiBinding = "ChannelTreeView", invokerName = "SatisInvokerConnector")
})
@TransactionManagement(TransactionManagementType.CONTAINER)
public class ChannelTreeViewBean implements ChannelTreeView {
	// Used only to read the caller's group; every storage lookup below is filtered by that group.
	SessionContext sessionContext;

	EntityManager manager;

	// Assigned only in setSessionContext, so it exists only after the container has injected the
	// session context; all node lookups go through it.
	VirtualStorageProxy virtual;

	@PersistenceContext(type = PersistenceContextType.TRANSACTION, unitName = "monitoringDB")
	public void setPersistentContext(EntityManager manager) {
		this.manager = manager;
	}

	@Resource
	public void setSessionContext(SessionContext sessionContext) {
		this.sessionContext = sessionContext;
		virtual = ServerHelper.getVirtualStorage();
	}

	public List<RouteInstance> getRoutes(Long parent) {
		ArrayList<RouteInstance> routers = new ArrayList<RouteInstance>();
		// The group is read once and passed down so that collecting and filling routes see the
		// same visibility.
		String callerGroup = GeneralOperation.getCallerGroup(sessionContext);
		getRoutes(routers, parent, callerGroup);
		// Each route is filled in place; fillRouters dereferences route.getRoute(), which every
		// collecting method sets before adding an entry.
		for (int i = 0; i < routers.size(); i++) {
			RouteInstance route = routers.get(i);
			fillRouters(route, callerGroup);
		}
		// A failure while reading channel codes is printed and swallowed, so callers still get
		// routes with their related nodes, possibly without codes.
		try {
			fillSystemParam(routers);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return routers;

	}

	// Runs one native query for all nodes of type 1026 that have a systemconf entry named "id". It
	// builds a map from node id to code, then sets each route's channel code from that map by its
	// channel's object id.
	private void fillSystemParam(ArrayList<RouteInstance> routers) {
		// fill channel code
		Map<Long, String> codes = new HashMap<Long, String>();

		Query q = manager
				.createNativeQuery(
						"select o.nodeid,s.value from objecttable o join systemconf s on o.nodeid=s.id where o.type=:type and s.name=:name");
		q.setParameter("type", 1026);
		q.setParameter("name", "id");
		List res = q.getResultList();

		for (int i = 0; i < res.size(); i++) {
			Object[] row = (Object[]) res.get(i);
			// The node id arrives as whatever numeric type the driver returns, so it is converted
			// through its string form into a Long.
			String sid = row[0].toString();
			Long id = new Long(sid);
			String code = null;
			if (row[1] != null) {
				code = row[1].toString();
				// Only the part before the first dash is kept: "AB12 - Main" gives "AB12". A value
				// with no dash, or one starting with a dash such as "-x", yields null and is not
				// stored.
				int index = code.indexOf('-');
				if (index > 0) {
					code = code.substring(0, index).trim();
				} else {
					code = null;
				}
			}
			if (code != null) {
				codes.put(id, code);
			}
		}

		for (int i = 0; i < routers.size(); i++) {
			RouteInstance route = routers.get(i);
			// Reset first so a route whose channel is missing or has no code ends with null rather
			// than a stale value.
			route.setChannelCode(null);
			LogicalNodesConf channel = route.getChannel();
			if (channel != null) {
				// Keyed by object id, matching the nodeid values the query returns.
				String code = codes.get(channel.getObjectID());
				route.setChannelCode(code);
			}
		}

	}

	// The channel is the route's direct parent, and the route's direct children are scanned by
	// role; if several children share a role, the last one wins. Stations come from the modems,
	// the transponder from the carrier, the satellite from the transponder and sites from
	// stations. Each step is skipped when its input is null, so the matching setter receives null.
	private void fillRouters(RouteInstance route, String group) {
		LogicalNodesConf r = route.getRoute();
		LogicalNodesConf channel = virtual.getNode(r.getParent(), group);
		Vector<LogicalNodesConf> children = virtual.getNodesDownLevel(r.getID(), group);
		route.setChannel(channel);
		LogicalNodesConf modemRcv = null;
		LogicalNodesConf modemSnd = null;
		LogicalNodesConf carrier = null;
		for (int i = 0; i < children.size(); i++) {
			LogicalNodesConf child = children.get(i);
			if (child.getChildRole() == 4003) {
				modemSnd = child;
			}
			if (child.getChildRole() == 4004) {
				modemRcv = child;
			}
			if (child.getChildRole() == 25) {
				carrier = child;
			}
		}
		LogicalNodesConf stRcv = null;// stancia 1 za prjumane
		LogicalNodesConf stSnd = null;// stancia 2 za izprastane
		LogicalNodesConf transponder = null;
		LogicalNodesConf satellite = null;

		if (modemRcv != null) {
			stRcv = findTeleport(modemRcv, group);
		}
		if (modemSnd != null) {
			stSnd = findTeleport(modemSnd, group);
		}
		if (carrier != null) {
			transponder = findTtransponder(carrier, group);
		}

		// The satellite is looked up only after a transponder was found, since it is resolved from
		// the transponder.
		if (transponder != null) {
			satellite = findSatellite(transponder, group);
		}

		route.setTransponder(transponder);

		route.setStation1(stRcv);
		route.setStation2(stSnd);
		LogicalNodesConf siRcv = null;

		if (stRcv != null) {
			siRcv = findSite(stRcv, group);
		}
		LogicalNodesConf siSnd = null;
		if (stSnd != null) {
			siSnd = findSite(stSnd, group);
		}
		
		route.setSite1(siRcv);
		route.setSite2(siSnd);
		route.setSatellite(satellite);

	}

	// A start node not visible to the group yields an empty list. A channel-tree node is walked
	// directly; a node of any other tree is walked by mapping its objects into the channel tree.
	private void getRoutes(ArrayList<RouteInstance> routers, Long parent, String group) {
		LogicalNodesConf node = virtual.getNode(parent, group);
		if (node == null)
			return;
		if (node.getTreeType() == TreeConstants.CHANNEL_TREE) {
			getRecursive(routers, parent, group);
		} else {
			getRecursiveFromAnoterTree(routers, parent, group);
		}
	}
	
	// Descends until it meets a node of type 1007 or the carrier type and does not go below such
	// nodes. For each channel-tree logical node of that object, it climbs to the nearest ancestor
	// with system type or type 4002. Each match becomes a route, so an object mapped to several
	// places can add several routes, including repeats of the same route.
	private void getRecursiveFromAnoterTree(ArrayList<RouteInstance> routers, Long parent, String group){
 	
		Vector<LogicalNodesConf> child = virtual.getNodesDownLevel(parent, group);
		for (int i = 0; i < child.size(); i++) {
			LogicalNodesConf c = child.get(i);
			if(c.getType()==1007 || c.getType()==TypesConstants.CARRIER_TYPE){
				Vector<LogicalNodesConf> lfc=virtual.getLogicalsObjectForObject(c.getObjectID(), TreeConstants.CHANNEL_TREE, group);
				// The null check covers objects with no channel-tree mapping.
				for (int j = 0; lfc != null &&  j < lfc.size(); j++) {
					LogicalNodesConf lc = lfc.get(j);
						LogicalNodesConf route=findObjectAsParent(lc, group, 4002,4002);
						if(route!=null){
							RouteInstance instance = new RouteInstance();
							instance.setRoute(route);
							routers.add(instance);
						}
				}
			}else{
				getRecursiveFromAnoterTree(routers, c.getID(), group);
			}
			
		}
	}
	
	
	

	// Depth-first walk that stops at each node of system type 4002 and records it as a route, so
	// routes nested under another route are not collected.
	private void getRecursive(ArrayList<RouteInstance> routers, Long parent, String group) {
		Vector<LogicalNodesConf> child = virtual.getNodesDownLevel(parent, group);
		for (int i = 0; i < child.size(); i++) {
			LogicalNodesConf c = child.get(i);
			if (c.getSystemType() == 4002) {
				RouteInstance instance = new RouteInstance();
				instance.setRoute(c);
				routers.add(instance);
			} else {
				getRecursive(routers, c.getID(), group);
			}
		}

	}

	// Maps a station into the station tree and climbs to the nearest ancestor with code 4007.
	protected LogicalNodesConf findSite(LogicalNodesConf obj, String groupName) {
		return findObject(obj, groupName, 4007, 4007, TreeConstants.STATION_TREE);
	}

	/**
	 * Tursi obect v logical po duadenniq object tree id. obikalquet young
	 * logical nodove i sravnqva im sistamiq i tajpove s podadenite.
	 * 
	 * @return parenta koito otgovarqa na sledniq chek. Ako nqma takyv vry6ta
	 *         null
	 */
	protected LogicalNodesConf findObject(LogicalNodesConf obj, String groupName, int systemtype, int type,
			int treeType) {
		// Only the first mapping is used, and a null or empty result gives null.
		Vector<LogicalNodesConf> rel = virtual.getLogicalsObjectForObject(obj.getObjectID(), treeType, groupName);
		LogicalNodesConf temp = null;
		if (rel != null && !rel.isEmpty()) {
			temp = findObjectAsParent(rel.get(0), groupName, systemtype, type);
		}
		return temp;
	}

	// Starts from the parent, so the given node itself is never returned even if it matches.
	// Returns the first ancestor whose system type or type equals the given values. Reaching a
	// node with a null parent, or a parent that storage does not return for this group, ends with
	// null.
	protected LogicalNodesConf findObjectAsParent(LogicalNodesConf object, String groupName, int systemtype, int type) {
		if (object.getParent() == null) {
			return null;
		}
		LogicalNodesConf parent = virtual.getNode(object.getParent(), groupName);
		if (parent == null) {
			// A parent id that storage does not return for this group is printed with the child's
			// name and id before giving up.
			System.out.println("helphelphelphelp " + object.getName() + " id=" + object.getID());
			return null;
		}
		if (parent.getSystemType() == systemtype) {
			return parent;
		}
		if (parent.getType() == type) {
			return parent;
		}
		return findObjectAsParent(parent, groupName, systemtype, type);
	}

	// Climbs from the modem's station-tree mapping to the nearest ancestor with code 4006.
	protected LogicalNodesConf findTeleport(LogicalNodesConf obj, String groupName) {
		return findObject(obj, groupName, 4006, 4006, TreeConstants.STATION_TREE);
	}

	// Uses the spectrum tree and code 23, starting from the carrier's mapping.
	protected LogicalNodesConf findTtransponder(LogicalNodesConf obj, String groupName) {
		return findObject(obj, groupName, 23, 23, TreeConstants.SPECTRUM_TREE);
	}

	// Also uses the spectrum tree, with code 22, starting from the transponder, so the match is an
	// ancestor of the transponder's mapping.
	protected LogicalNodesConf findSatellite(LogicalNodesConf object, String groupName) {
		return findObject(object, groupName, 22, 22,
				TreeConstants.SPECTRUM_TREE);
	}
}
