/*
 * Keeps an in-memory copy of monitored objects, their logical tree nodes, per-group roles and the
 * user-to-group map, so tree, access and lookup queries are answered without touching the
 * database. startSingleton builds empty sorted sets and fills them through loadFast, which reads
 * every table inside one user transaction and then computes child severities bottom-up. Afterwards
 * the update methods re-read a single object or logical node in their own transaction and patch
 * the sets in place. Every lookup goes through a probe object carrying only an id or user name,
 * located with tailSet(probe).first(). The sets are null before start and after stop, so every
 * other call needs a started store.
 */
package satis.clientfe.virtualstorage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.UserTransaction;

import org.jboss.logging.Logger;

import satis.clientfe.server.TreeTypes;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;
import satis.data.DimensionHelper;
import satis.monitoringdata.GroupTable;
import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.LogicalRoles;
import satis.monitoringdata.MonitoringConstants.TreeConstants;
import satis.monitoringdata.MonitoringConstants.TypesConstants;
import satis.monitoringdata.ObjectRoles;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.UserTable;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;
import satis.spectrum.sm.ServerCacher;

public class VirtualStore implements VirtualStoreMBean {

	/**
	 * Shared by all instances; used only for start, stop and load-time messages.
	 */
	private static Logger log = Logger.getLogger(VirtualStore.class);

	/**
	 * Set true on start and false on stop; exposed both directly and through
	 * isMaster()/setMaster().
	 */
	public boolean isMaster;

	/**
	 * Objects ordered so that a probe with the same id lands at the head of tailSet(probe); every
	 * find method depends on this.
	 */
	SatisSyncTreeSet<VirtualObject> objects;
	/**
	 * Logical tree nodes, looked up by logical id the same way as objects; parent and child links
	 * live inside the elements.
	 */
	SatisSyncTreeSet<VirtualLogicalObject> logicalObjets;
	/**
	 * User-to-group entries; a probe holding only the user name finds the entry, so one user maps
	 * to one group here.
	 */
	SatisSyncTreeSet<UserGroup> userToGroup;

	/**
	 * Names of all known groups, filled from the group table at load and by addGroup; deleteGroup
	 * removes names.
	 */
	Vector<String> groups;

	/**
	 * Only read and written through its getter and setter in this class.
	 */
	long memmory;

	/**
	 * Requires a started store: objects is null before startSingleton and after stopSingleton.
	 */
	public int getObjectCount() {
		
		return objects.size();
	}
	
	public int getLogicalObjectCount() {
		return logicalObjets.size();
	}

	@Override
	public void start() {
		log.info("start");

		startSingleton();
	}

	@Override
	public void stop() {
		log.info("stop");

		stopSingleton();

	}

	/**
	 * Recreates all three sets and the group list before loading, so calling it again discards the
	 * previous contents instead of merging; the helper caches are reset after the load.
	 */
	public void startSingleton() {
		long startTime = System.currentTimeMillis();
		
		isMaster = true;

		objects = new SatisSyncTreeSet<VirtualObject>();
		logicalObjets = new SatisSyncTreeSet<VirtualLogicalObject>();
		userToGroup = new SatisSyncTreeSet<UserGroup>();

		groups = new Vector<String>();

		load();
		DimensionHelper.resetCashe();
		TreeTypes.resetCashe();
		
		long stopTime = System.currentTimeMillis();
		
		log.info("time to create virtual storage = " + (stopTime - startTime));
	}

	/**
	 * Drops the object, logical and user sets; the groups vector is left as it is.
	 */
	public void stopSingleton() {
		isMaster = false;

		objects = null;
		logicalObjets = null;
		userToGroup = null;
	}

	public void load() {
		loadFast();
	}

	
	/**
	 * Loading order matters: objects first so object roles and logical nodes can find their
	 * object, logical nodes before their roles, and parents linked in a second pass. If the
	 * persistence manager, transaction or begin fails, it returns with the sets empty and skips
	 * initChildState. A failure after begin rolls back and keeps whatever was added so far.
	 */
	public void loadFast() {
		EntityManager manager = null;

		 UserTransaction tx = null;
		 

		try {
			manager = ServerHelper.getPersistanceManager();
		} catch (Exception e1) {
			return;
		}
		try {
			tx = ServerHelper.getUserTransaction();
		} catch (Exception e) {
			return;
		}

		 try {
			 tx.begin();
		 } catch (Exception e) {
		 return;
		 }
		try {
			// Every object starts with the "root" role via addObjectToStorage; roles read next
			// attach only to objects already loaded, and roles whose object id is unknown are
			// dropped.
			Query allObject = manager.createNamedQuery("ObjectTable.selectAll");

			List<ObjectTable> objectList = allObject.getResultList();

			if (objectList != null) {
				for (int i = 0; i < objectList.size(); i++) {
					ObjectTable object = objectList.get(i);
					addObjectToStorage(object);
				}
			}

			Query objectRoles = manager.createNamedQuery("ObjectRoles.selectAll");

			List<ObjectRoles> objectRolesList = objectRoles.getResultList();

			if (objectRolesList != null) {
				for (int i = 0; i < objectRolesList.size(); i++) {
					ObjectRoles role = objectRolesList.get(i);
					VirtualObject object = findVirtualObject(role.getObjectID());
					if (object != null) {
						object.addRole(role);
					}
				}
			}

			// Two passes are needed because a child row can come before its parent row in the
			// result list; the first pass creates every node, the second links each one to its
			// parent once both exist.
			Query allLogical = manager.createNamedQuery("LogicalNodes.selectAll");

			List<LogicalNodes> logicalList = allLogical.getResultList();

			if (logicalList != null) {

				for (int i = 0; i < logicalList.size(); i++) {
					LogicalNodes logical = logicalList.get(i);
					addLogicalToStorage(logical);
				}

				for (int i = 0; i < logicalList.size(); i++) {
					LogicalNodes logical = logicalList.get(i);
					VirtualLogicalObject child = findVirtualLogical(logical.getLogicalID());
					VirtualLogicalObject parent = null;
					// A parent id that matches no loaded node leaves the child as a root, which
					// later makes it a starting point for initChildState and addGroup.
					if (logical.getParentID() != null) {
						parent = findVirtualLogical(logical.getParentID());

						if (parent != null) {
							child.setParent(parent);
						}
					}
				}


			}

			Query allRoles = manager.createNamedQuery("LogicalRoles.selectAll");

			List<LogicalRoles> rolesList = allRoles.getResultList();

			if (rolesList != null) {
				for (int i = 0; i < rolesList.size(); i++) {
					addLogicalRolesToStorage(rolesList.get(i));
				}
			}

			Query allUsers = manager.createNamedQuery("UserTable.selectAll");

			List<UserTable> userList = allUsers.getResultList();

			if (userList != null) {
				for (int i = 0; i < userList.size(); i++) {
					addUserToStorage(userList.get(i));
				}
			}

			Query allGroups = manager.createNamedQuery("GroupTable.getAllGroup");

			List<GroupTable> groupList = allGroups.getResultList();

			if (groupList != null) {
				for (int i = 0; i < groupList.size(); i++) {
					groups.add(groupList.get(i).getGroupName());
				}
			}

			 tx.commit();
		} catch (Exception e) {

			try {
				 tx.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			e.printStackTrace();
		}
		
		// Runs after the try block, so child severities are computed even when a query failed and
		// the transaction was rolled back.
		initChildState();
	}

	/**
	 * Walks only root nodes (no parent) and, for each group that has a role on the root,
	 * recomputes child severity through the whole subtree for that group.
	 */
	private void initChildState() {
		Iterator<VirtualLogicalObject> it = logicalObjets.iterator();

		while (it.hasNext()) {
			VirtualLogicalObject l = it.next();

			if (l.getParent() != null) {
				continue;
			}

			VirtualLogicalRole[] roles = l.getRoles();

			for (int i = 0; i < roles.length; i++) {
				VirtualLogicalRole r = roles[i];
				String group = r.getGroupName();

				initChildState(l, group);
			}
		}
	}

	/**
	 * Post-order traversal: children are handled before updateSeverityChild runs on the node
	 * itself, so each parent aggregates values its children have already updated. For a chain
	 * A→B→C, C is computed first, then B, then A.
	 */
	private void initChildState(VirtualLogicalObject root, String group) {

		VirtualLogicalObject[] children = root.getChildArray(group);

		int severity = -1;

		for (int i = 0; i < children.length; i++) {
			VirtualLogicalObject l = children[i];
			initChildState(l, group);

		}

		updateSeverityChild(root.getId(), group);

	}

	/**
	 * When a node with the same id is already stored, the stored instance is returned and the
	 * argument is discarded, so callers must keep using the returned reference.
	 */
	private VirtualLogicalObject addVirtualLogicalObject(VirtualLogicalObject logical) {
		if (logicalObjets.add(logical)) {
			return logical;
		} else {
			return logicalObjets.tailSet(logical).first();
		}
	}

	//
	// group
	//
	public void addGroup(String groupName) {
		// A new group is granted only to root logical nodes and their objects, with child severity
		// -1; deeper nodes get no role here. A name already in the list changes nothing.
		if (!groups.contains(groupName)) {
			groups.add(groupName);
			VirtualLogicalObject[] logicals =  logicalObjets.toArray(new VirtualLogicalObject[0]);
			for (int i = 0; i < logicals.length; i++) {
				VirtualLogicalObject logical = logicals[i];
				if (logical.getParent() == null) {
					logical.addRole(groupName, -1);
					VirtualObject object = logical.getObject();
					object.addRole(groupName);
				}
			}
		}
	}

	//
	// user
	//

	/**
	 * добавляет информацию о пользователе в хранилище
	 * 
	 * @param userGroup
	 * @return добавленный элемент, если такой элемент уже был - существующий элемент, иначе null
	 */
	private UserGroup addUser(UserGroup userGroup) {
		// A failed add means an equal entry exists; the head of the tail set is returned if it
		// equals the argument, otherwise null.
		if (userToGroup.add(userGroup)) {
			return userGroup;
		} else {
			UserGroup temp = userToGroup.tailSet(userGroup).first();
			if (userGroup.equals(temp)) {
				return temp;
			} else {
				return null;
			}
		}
	}

	public void addUser(String userName, String groupName) {
		UserGroup userGroup = new UserGroup();
		userGroup.setUser(userName);
		userGroup.setGroup(groupName);
		addUser(userGroup);
	}

	/**
	 * The probe carries only the user name, so removal matches the stored entry whatever its
	 * group.
	 */
	public void deleteUser(String user) {
		UserGroup userGroup = new UserGroup();
		userGroup.setUser(user);
		userToGroup.remove(userGroup);

	}

	/**
	 * Changes the group inside the stored entry in place; unknown users are ignored.
	 */
	public void changeUserGroup(String userName, String groupName) {
		UserGroup userGroup = findVirtualUser(userName);
		if (userGroup == null) {
			return;
		}
		userGroup.setGroup(groupName);
	}

	/**
	 * Works on array snapshots so the sets are not iterated while being changed. Users whose group
	 * matches are removed entirely, and the group's role is then taken off each logical node
	 * collected in the first loop.
	 */
	public void deleteGroup(String groupName) {
		groups.remove(groupName);

		Vector<Long> idForDeleteLogical = new Vector<Long>();

		VirtualLogicalObject[] logicalIt = logicalObjets.toArray(new VirtualLogicalObject[0]);

		for (int i = 0; i < logicalIt.length; i++) {
			VirtualLogicalObject logical = logicalIt[i];
			if (logical.containsGroup(groupName)) {
				idForDeleteLogical.add(logical.getId());
			}

		}

		UserGroup[] userIt = userToGroup.toArray(new UserGroup[0]);

		Vector<UserGroup> usersForDelete = new Vector<UserGroup>();

		for (int i = 0; i < userIt.length; i++) {
			UserGroup user = userIt[i];
			if (user.getGroup().equals(groupName)) {
				usersForDelete.add(user);
			}
		}

		userToGroup.removeAll(usersForDelete);

		usersForDelete = null;

		removeLogicalForGroup(groupName, idForDeleteLogical);

	}

	/**
	 * Returns a raw Vector of Long logical ids that are in the given tree type and carry the
	 * group; empty when nothing matches.
	 */
	public Vector getLogicalIDForGroup(String group, int treeType) {
		Vector logicals = new Vector();

		VirtualLogicalObject[] logicalIt = logicalObjets.toArray(new VirtualLogicalObject[0]);

		for (int i = 0; i < logicalIt.length; i++) {
			VirtualLogicalObject logical = logicalIt[i];
			if (logical.getTreeType() == treeType && logical.containsGroup(group)) {
				logicals.add(logical.getId());
			}

		}

		return logicals;
	}

	/**
	 * Ids that no longer resolve to a stored node are skipped.
	 */
	public void removeLogicalForGroup(String groupName, Vector<Long> ids) {

		for (int i = 0; i < ids.size(); i++) {
			VirtualLogicalObject logical = findVirtualLogical(ids.get(i));
			if (logical != null) {
				logical.removeRole(groupName);
			}
		}

	}

	/**
	 * Each found node gets a role for the group with child severity -1, and so does the object it
	 * points to; a null id list does nothing.
	 */
	public void addLogicalsForGroup(String groupName, Vector<Long> logicalsID) {
		if (logicalsID == null) {
			return;
		}

		for (int i = 0; i < logicalsID.size(); i++) {
			VirtualLogicalObject logical = findVirtualLogical(logicalsID.get(i));

			if (logical != null) {
				logical.addRole(groupName, -1);
				logical.getObject().addRole(groupName);
			}
		}

	}

	public void addSystemForGroup(String groupName, Vector<Long> systemsID) {
		addLogicalsForGroup(groupName, systemsID);

	}

	/**
	 * Roles whose logical node is not stored are ignored, so roles must be added after their node.
	 */
	private void addLogicalRolesToStorage(LogicalRoles logicalRolesDB) {
		VirtualLogicalObject logical = findVirtualLogical(logicalRolesDB.getLogicalID());

		if (logical == null) {
			return;
		}

		logical.addRole(logicalRolesDB);
	}

	/**
	 * Creates or reuses the node for the id, copies the row's properties onto it, binds it to its
	 * object (null if that object is not stored) and gives it the "root" role with the row's child
	 * severity. Parent links and group roles are left to the caller.
	 */
	private VirtualLogicalObject addLogicalToStorage(LogicalNodes logicalDB) {

		VirtualLogicalObject virtualLogical = new VirtualLogicalObject(logicalDB.getLogicalID());
		virtualLogical = addVirtualLogicalObject(virtualLogical);
		virtualLogical.setProperties(logicalDB);

		VirtualObject virtualObject = findVirtualObject(logicalDB.getNodeID());
		virtualLogical.setObject(virtualObject);

		virtualLogical.addRole("root", logicalDB.getChildSeverity());

		return virtualLogical;
	}

	/**
	 * The catch covers the exception first() throws when no element sorts at or after the probe;
	 * the equals check then rejects a head element that belongs to a different user.
	 */
	private UserGroup findVirtualUser(String userName) {

		UserGroup temp = new UserGroup();
		temp.setUser(userName);

		UserGroup user = null;
		try {
			user = userToGroup.tailSet(temp).first();
		} catch (RuntimeException e) {
			//No such element exception
		}

		if (temp.equals(user)) {
			return user;
		} else {
			return null;
		}
	}

	/**
	 * Same probe lookup as for users; for id 42 the probe with id 42 either finds the stored node
	 * with id 42 at the head of the tail set, or the head has a larger id and null is returned.
	 */
	private VirtualLogicalObject findVirtualLogical(Long id) {

		VirtualLogicalObject temp = new VirtualLogicalObject(id);

		VirtualLogicalObject logical = null;

		try {
			logical = logicalObjets.tailSet(temp).first();
		} catch (RuntimeException e) {
			//No such element exception
			return null;
		}

		if (temp.equals(logical)) {
			return logical;
		} else {
			return null;
		}
	}

	/**
	 * Same probe lookup over objects; a failed first() leaves object null, and temp.equals(null)
	 * gives null back.
	 */
	private VirtualObject findVirtualObject(Long id) {

		VirtualObject temp = new VirtualObject(id);

		VirtualObject object = null;

		try {
			object =  objects.tailSet(temp).first();
		} catch (RuntimeException e) {
			//No such element exception
		}

		if (temp.equals(object)) {
			return object;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when a different entry already blocks the insert, as described for addUser.
	 */
	private UserGroup addUserToStorage(UserTable userDB) {
		UserGroup userGroup = new UserGroup();
		userGroup.setUser(userDB.getUserName());
		userGroup.setGroup(userDB.getGroupName());

		userGroup = addUser(userGroup);

		return userGroup;
	}

	/**
	 * Duplicate ids return the already stored object, so roles and logicals collected earlier on
	 * it are kept.
	 */
	private VirtualObject addVirtaulObject(VirtualObject object) {
		if (objects.add(object)) {
			return object;
		} else {
			return objects.tailSet(object).first();
		}
	}

	/**
	 * The "root" role is put on the new instance before insertion; if the id already exists, that
	 * instance is discarded and the stored one instead gets a fresh NodesConf built from the row,
	 * replacing its previous node data.
	 */
	private VirtualObject addObjectToStorage(ObjectTable objectDB) {

		VirtualObject object = new VirtualObject(objectDB.getNodeID());

		object.addRole("root");

		object = addVirtaulObject(object);

		NodesConf node = new NodesConf();

		node.setObjectId(objectDB.getNodeID());
		node.setActive(objectDB.getActive());
		node.setName(objectDB.getName());
		node.setSeverity(objectDB.getSeverity());
		node.setState(objectDB.getState());
		node.setStatus(objectDB.getStatus());
		node.setType(objectDB.getType());
		node.setSystemType(objectDB.getModel());

		object.setNode(node);

		return object;
	}

	public boolean isMaster() {
		return isMaster;
	}

	public void setMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}

	public long getMemmory() {
		return memmory;
	}

	public void setMemmory(long memmory) {
		this.memmory = memmory;
	}

	/**
	 * Each element is cast to Long, so anything else in the vector raises ClassCastException; ids
	 * that do not resolve or are not visible to the group are left out.
	 */
	public Vector<LogicalNodesConf> getNodesByVector(Vector ids, String group) {
		Vector<LogicalNodesConf> nodes = new Vector<LogicalNodesConf>();

		if (ids == null) {
			return nodes;
		}

		for (int i = 0; i < ids.size(); i++) {
			Long id = (Long) ids.get(i);
			LogicalNodesConf node = getNode(id, group);
			if (node != null) {
				nodes.add(node);
			}
		}

		return nodes;
	}

	/**
	 * Returns null when the node is missing or the group has no role on it, but an empty vector
	 * when it has no children. Only direct children whose conversion for the group is non-null are
	 * listed.
	 */
	public Vector<LogicalNodesConf> getNodesDownLevel(Long id, String group) {
		Vector<LogicalNodesConf> nodes = new Vector<LogicalNodesConf>();

		VirtualLogicalObject logical = findVirtualLogical(id);

		if (logical == null || !logical.containsGroup(group)) {
			return null;
		}

		VirtualLogicalObject[] childList = logical.getChildArray();

		if (childList == null) {
			return nodes;
		}

		for (int i = 0; i < childList.length; i++) {
			LogicalNodesConf child = childList[i].convertVirtualLogicalToLogical(group);
			if (child != null) {
				nodes.add(child);
			}
		}

		return nodes;
	}

	/**
	 * Same null rules as getNodesDownLevel; the result lists every visible descendant in
	 * depth-first pre-order, without the starting node.
	 */
	public Vector<LogicalNodesConf> getTreeFormObject(Long logicalID, String group) {
		Vector<LogicalNodesConf> nodes = new Vector<LogicalNodesConf>();

		VirtualLogicalObject logical = findVirtualLogical(logicalID);

		if (logical == null || !logical.containsGroup(group)) {
			return null;
		}

		getAllChildRecursive(logical, group, nodes);

		return nodes;
	}

	/**
	 * A child whose conversion for the group is null is skipped together with its whole subtree,
	 * so hidden branches are never entered.
	 */
	private void getAllChildRecursive(VirtualLogicalObject logical, String group, Vector<LogicalNodesConf> nodes) {

		VirtualLogicalObject[] childList = logical.getChildArray();

		if (childList == null) {
			return;
		}

		for (int i = 0; i < childList.length; i++) {
			LogicalNodesConf child = childList[i].convertVirtualLogicalToLogical(group);
			if (child != null) {
				nodes.add(child);
				getAllChildRecursive(childList[i], group, nodes);
			}
		}
	}

	public LogicalNodesConf getNode(Long id, String group) {
		if (id == null || group == null) {
			return null;
		}

		VirtualLogicalObject logical = null;

		logical = findVirtualLogical(id);

		if (logical == null) {
			return null;
		}

		// Visibility for the group is decided inside convertVirtualLogicalToLogical.
		return logical.convertVirtualLogicalToLogical(group);
	}

	public NodesConf getObject(Long id) {
		if (id == null) {
			return null;
		}

		VirtualObject virtualObject = findVirtualObject(id);

		if (virtualObject == null) {
			return null;
		}

		// A copy is returned so callers cannot alter the cached node.
		return (NodesConf) virtualObject.getNode().clone();

	}

	/**
	 * Carrier-type objects are resolved by their nearest transponder ancestor in the spectrum
	 * tree; every other type goes through getSystemTeleport. The result maps one object id to its
	 * name, or is null.
	 */
	public Hashtable<Long, String> getTeleport(Long objectID) {
		VirtualObject virtualObject = findVirtualObject(objectID);

		if (virtualObject == null) {
			return null;
		}

		int type = virtualObject.getNode().getType();

		switch (type) {

		case (TypesConstants.GENERAL_CARRIER_TYPE):

			return getTransponder(virtualObject);
		default:
			return getSystemTeleport(virtualObject);

		}

	}

	/**
	 * Uses only the first of the object's logical nodes that lies in the spectrum tree.
	 */
	public Hashtable<Long, String> getTransponder(VirtualObject virtualObject) {
		VirtualLogicalObject[] logicals = virtualObject.getLogicalsArray();

		VirtualLogicalObject logical = null;
		for (int i = 0; i < logicals.length; i++) {
			if (logicals[i].getTreeType() == TreeConstants.SPECTRUM_TREE) {
				logical = logicals[i];
				break;
			}
		}

		if (logical != null) {
			return getTransponder(logical);
		} else {
			return null;
		}

	}

	/**
	 * Walks up the parent chain, starting with the node itself, until a node whose object has the
	 * transponder type; null once the root is passed.
	 */
	private Hashtable<Long, String> getTransponder(VirtualLogicalObject logical) {
		if (logical == null) {
			return null;
		}

		VirtualObject object = logical.getObject();
		NodesConf conf = object.getNode();
		if (conf.getType() == TypesConstants.TRANSPONDER_TYPE) {
			Hashtable<Long, String> ret = new Hashtable<Long, String>();
			String name = conf.getName();
			if (name == null) {
				name = "";
			}
			ret.put(conf.getObjectID(), name);
			return ret;
		}

		return getTransponder(logical.getParent());
	}

	/**
	 * First tries the station tree: from the first station-tree node it climbs to an ancestor
	 * whose system type is 4007. If that fails, it takes the first system-tree node, or else the
	 * last logical-tree node met before any system-tree node, and climbs to a teleport system
	 * type. If neither kind exists, the station-tree node picked earlier is searched again with
	 * the teleport type.
	 */
	public Hashtable<Long, String> getSystemTeleport(VirtualObject virtualObject) {

		VirtualLogicalObject[] logicals = virtualObject.getLogicalsArray();

		VirtualLogicalObject logical = null;
		for (int i = 0; i < logicals.length; i++) {
			if (logicals[i].getTreeType() == TreeConstants.STATION_TREE) {
				logical = logicals[i];
				break;
			}
		}

		Hashtable<Long, String> res = null;

		if (logical != null) {
			res = getParentByType(logical, 4007);
		}

		if (res != null) {
			return res;
		}

		for (int i = 0; i < logicals.length; i++) {
			if (logicals[i].getTreeType() == TreeConstants.SYSTEM_TREE) {
				logical = logicals[i];
				break;
			}

			if (logicals[i].getTreeType() == TreeConstants.LOGICAL_TREE) {
				logical = logicals[i];
			}
		}

		if (logical != null) {
			return getParentByType(logical, TypesConstants.TELEPORT_TYPE);
		}

		return null;

	}

	/**
	 * Compares the system type, not the type, starting at the given node and moving to parents; a
	 * null name becomes an empty string in the result.
	 */
	private Hashtable<Long, String> getParentByType(VirtualLogicalObject logical, int type) {

		if (logical == null) {
			return null;
		}

		VirtualObject object = logical.getObject();
		NodesConf conf = object.getNode();
		if (conf.getSystemType() == type) {
			Hashtable<Long, String> ret = new Hashtable<Long, String>();
			String name = conf.getName();
			if (name == null) {
				name = "";
			}
			ret.put(conf.getObjectID(), name);
			return ret;
		}

		return getParentByType(logical.getParent(), type);
	}

	/**
	 * Unknown ids and objects without node data both give an empty string.
	 */
	public String getLogicalName(Long systemid) {
		VirtualObject object = findVirtualObject(systemid);
		NodesConf conf = object != null ? object.getNode() : null;

		if (conf != null) {
			return conf.getName();
		} else {
			return "";
		}
	}

	public void removeUser(String userName) {
		UserGroup user = findVirtualUser(userName);

		if (user != null) {
			userToGroup.remove(user);
		}
	}

	public String getGroup(String userName) {
		UserGroup user = findVirtualUser(userName);

		if (user != null) {
			return user.getGroup();
		}

		return null;
	}

	/**
	 * A null user or id prints a stack trace and denies access; a user with no group is denied
	 * silently. Otherwise the group check decides.
	 */
	public boolean checkAccessToLogicalForUser(String userName, Long id) {
		if (userName == null) {
			Throwable t = new Throwable("try access to object from null user");
			t.printStackTrace();
			return false;
		}

		if (id == null) {
			Throwable t = new Throwable("try access to object with id=null");
			t.printStackTrace();
			return false;
		}

		String groupName = getGroup(userName);

		if (groupName == null) {
			return false;
		}

		return checkAccessToLogicaForGroup(groupName, id);
	}

	/**
	 * The group named "root" is allowed for every id, even ids not in the store; other groups need
	 * a role on the logical node.
	 */
	public boolean checkAccessToLogicaForGroup(String groupName, Long id) {

		if (groupName == null) {
			Throwable t = new Throwable("try access to object from null group");
			t.printStackTrace();
			return false;
		}

		if (id == null) {
			Throwable t = new Throwable("try access to object with id=null");
			t.printStackTrace();
			return false;
		}

		if (groupName.equals("root")) {
			return true;
		}

		VirtualLogicalObject logical = findVirtualLogical(id);

		if (logical != null) {
			return logical.containsGroup(groupName);
		}

		return false;
	}

	/**
	 * Same checks as checkAccessToLogicalForUser, but access is then decided against the object's
	 * groups.
	 */
	public boolean checkAccessToObjectForUser(String userName, Long id) {
		if (userName == null) {
			Throwable t = new Throwable("try access to object from null user");
			t.printStackTrace();
			return false;
		}

		if (id == null) {
			Throwable t = new Throwable("try access to object with id=null");
			t.printStackTrace();
			return false;
		}

		String groupName = getGroup(userName);

		if (groupName == null) {
			return false;
		}

		return checkAccessToObjectForGroup(groupName, id);
	}

	/**
	 * Like the logical check, "root" always passes; other groups are tested against the object's
	 * own roles, not its logical nodes.
	 */
	public boolean checkAccessToObjectForGroup(String groupName, Long id) {
		if (groupName == null) {
			Throwable t = new Throwable("try access to object from null group");
			t.printStackTrace();
			return false;
		}

		if (id == null) {
			Throwable t = new Throwable("try access to object with id=null");
			t.printStackTrace();
			return false;
		}

		if (groupName.equals("root")) {
			return true;
		}

		VirtualObject object = findVirtualObject(id);

		if (object == null) {
			return false;
		}

		return object.containsGroup(groupName);

	}

	/**
	 * Returns null for an unknown node; otherwise object ids of controllers from the node itself
	 * up to the root, nearest first.
	 */
	public Vector<Long> findController(Long id) {
		VirtualLogicalObject object = findVirtualLogical(id);

		if (object == null) {
			return null;
		}

		Vector<Long> controllers = new Vector<Long>();

		findController(object, controllers);

		return controllers;
	}

	/**
	 * The node's object and its NodesConf are dereferenced without checks, so every node on the
	 * path needs both.
	 */
	private void findController(VirtualLogicalObject object, Vector<Long> controllers) {
		if (object.getObject().getNode().getSystemType() == TypesConstants.CONTROLLER_TYPE) {
			System.out.println("found controller " + object.getObject().getNode().getName());
			controllers.add(object.getObject().getId());
		}

		if (object.getParent() != null) {
			findController(object.getParent(), controllers);
		}
	}

	public Vector<Long> findChildController(Long id) {
		VirtualLogicalObject object = findVirtualLogical(id);

		if (object == null) {
			return null;
		}

		Vector<Long> controllers = new Vector<Long>();

		findChildController(object, controllers);

		return controllers;
	}

	/**
	 * Pre-order walk over the whole subtree, including the starting node; the children come from
	 * getChild() regardless of group.
	 */
	private void findChildController(VirtualLogicalObject object, Vector<Long> controllers) {
		if (object.getObject().getNode().getSystemType() == TypesConstants.CONTROLLER_TYPE) {
			System.out.println("found controller " + object.getObject().getNode().getName());
			controllers.add(object.getObject().getId());
		}

		VirtualLogicalObject[] childList = object.getChild().toArray(new VirtualLogicalObject[0]);

		if (childList == null) {
			return;
		}

		for (int i = 0; i < childList.length; i++) {
			findChildController(childList[i], controllers);
		}

	}

	/**
	 * Compares the database row with the stored object: a missing row removes the object with its
	 * logical nodes, a missing object loads it with its whole subtree, and otherwise the update
	 * type picks the work. The updateType_ constants come from the implemented interface, and the
	 * change-logicals and change-systems kinds run the same update.
	 */
	public void updateVirtualObject(Long id, int updateType) {
		EntityManager manager = null;

		UserTransaction tx = null;
		

		try {
			manager = ServerHelper.getPersistanceManager();
		} catch (Exception e1) {
			return;
		}
		try {
			tx = ServerHelper.getUserTransaction();
		} catch (Exception e) {
			return;
		}

		 try {
			 tx.begin();
		 } catch (Exception e) {
		 return;
		 }
		try {
			VirtualObject object = findVirtualObject(id);

			ObjectTable objectDB = manager.find(ObjectTable.class, id);

			if (objectDB == null) {
				if (object != null) {
					removeVirtualObject(object);
				}
			} else if (object == null) {
				addNewObject(objectDB);
			} else {
				if (updateType == updateType_ChangeObject) {
					updateVirtualObjectParam(object, objectDB);
				}

				if (updateType == updateType_ChangeLogicals) {
					updateVirtualObjectLogicals(object, objectDB);
				}

				if (updateType == updateType_ChangeSystems) {
					updateVirtualObjectLogicals(object, objectDB);
				}
			}

			 tx.commit();
		} catch (Exception e) {
			try {
				 tx.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/*
	 * неоходимо что бы начала через транзакция
	 */
	private void addNewObject(ObjectTable objectDB) throws Exception {
		// Recursive: after the object, its roles and its logical nodes are added, the objects
		// behind each node's child nodes are added the same way. Parents are linked only if
		// already stored, so the parent must come first.
		VirtualObject object = addObjectToStorage(objectDB);

		Set<ObjectRoles> rolesSet = objectDB.getRoles();
		Iterator<ObjectRoles> it;

		if (rolesSet != null) {
			it = rolesSet.iterator();

			while (it.hasNext()) {
				ObjectRoles role = it.next();
				object.addRole(role);
			}
		}

		Set<LogicalNodes> logicalSetDB = objectDB.getLogicalNodes();
		Iterator<LogicalNodes> logicalIteratorDB;

		if (logicalSetDB != null) {
			logicalIteratorDB = logicalSetDB.iterator();

			while (logicalIteratorDB.hasNext()) {
				LogicalNodes logicalDB = logicalIteratorDB.next();
				VirtualLogicalObject child = addLogicalToStorage(logicalDB);

				if (logicalDB.getParentID() != null) {
					VirtualLogicalObject parent = findVirtualLogical(logicalDB.getParentID());
					if (parent != null) {
						child.setParent(parent);
					}
				}

				// role logic
				Set<LogicalRoles> roleSetDB = logicalDB.getLogicalRoles();
				Iterator<LogicalRoles> roleIteratorDB;

				if (roleSetDB != null) {
					roleIteratorDB = roleSetDB.iterator();
					while (roleIteratorDB.hasNext()) {
						LogicalRoles roleDB = roleIteratorDB.next();
						addLogicalRolesToStorage(roleDB);
					}
				}

				// рекурсия
				Set<LogicalNodes> childNodes = logicalDB.getLogicalNodes();
				Iterator<LogicalNodes> childIteratorDB;

				if (childNodes != null) {
					childIteratorDB = childNodes.iterator();
					while (childIteratorDB.hasNext()) {
						LogicalNodes childNode = childIteratorDB.next();
						ObjectTable childObject = childNode.getObjectTable();

						if (childObject != null) {
							addNewObject(childObject);
						}
					}
				}
			}
		}
	}

	/*
	 * необходимо что бы начала вызов внутри транзакции
	 */
	private void updateVirtualRolesForObject(VirtualObject object, ObjectTable objectDB) {

		// Takes the in-memory roles before any change, so roles added from the database are never
		// candidates for removal. An empty or null database set clears every role by group name;
		// otherwise database roles are added and each earlier role whose group is absent there is
		// removed.
		VirtualObjectRole[] roles = object.getRoles();

		Set<ObjectRoles> rolesSetDB = objectDB.getRoles();
		Iterator<ObjectRoles> roleIteratorDB;

		if ((rolesSetDB == null || rolesSetDB.size() < 1) && roles != null) {
			for (int i = 0; i < roles.length; i++) {
				VirtualObjectRole role = roles[i];
				object.removeRole(role.getGroupName());
			}
		}

		if (rolesSetDB != null && rolesSetDB.size() > 0) {

			roleIteratorDB = rolesSetDB.iterator();

			Vector<String> roleInDB = new Vector<String>();
			while (roleIteratorDB.hasNext()) {
				ObjectRoles roleDB = roleIteratorDB.next();
				object.addRole(roleDB);

				if (!roleInDB.contains(roleDB.getGroupName())) {
					roleInDB.add(roleDB.getGroupName());
				}
			}

			if (roles != null) {

				for (int i = 0; i < roles.length; i++) {
					VirtualObjectRole role = roles[i];
					if (!roleInDB.contains(role.getGroupName())) {
						object.removeRole(role);
					}
				}
			}
		}

		roles = null;

	}

	/*
	 * необходимо что бы начала вызов внутри транзакции
	 */
	private void updateVirtualObjectLogicals(VirtualObject object, ObjectTable objectDB) {

		// Roles are synced first, then logical nodes: with no rows every stored node of the object
		// is removed, otherwise each row is added or refreshed and stored nodes missing from the
		// rows are removed.
		updateVirtualRolesForObject(object, objectDB);

		VirtualLogicalObject[] logicalList = object.getLogicalsArray();

		Set<LogicalNodes> logicalSetDB = objectDB.getLogicalNodes();
		Iterator<LogicalNodes> logicalIteratorDB;

		// all logicals removed
		if ((logicalSetDB == null || logicalSetDB.size() < 1) && logicalList != null) {
			for (int i = 0; i < logicalList.length; i++) {
				VirtualLogicalObject logical = logicalList[i];
				removeVirtualLogical(logical);
			}
		}

		if (logicalSetDB != null && logicalSetDB.size() > 0) {
			logicalIteratorDB = logicalSetDB.iterator();

			Hashtable<Long, Vector<String>> logicalInDB = new Hashtable<Long, Vector<String>>();

			while (logicalIteratorDB.hasNext()) {
				LogicalNodes logicalDB = logicalIteratorDB.next();
				VirtualLogicalObject logical = addLogicalToStorage(logicalDB);

				if (logicalDB.getParentID() != null) {
					VirtualLogicalObject parent = findVirtualLogical(logicalDB.getParentID());
					if (parent != null) {
						logical.setParent(parent);
					}
				}

				// "root" is always listed as kept, matching the "root" role that
				// addLogicalToStorage gives every node, so that role survives the removal loop
				// below.
				Vector<String> groups = new Vector<String>();

				groups.add("root");

				Set<LogicalRoles> rolesDB = logicalDB.getLogicalRoles();
				Iterator<LogicalRoles> rolesDBIt;

				if (rolesDB != null) {
					rolesDBIt = rolesDB.iterator();
					while (rolesDBIt.hasNext()) {
						LogicalRoles roleDB = rolesDBIt.next();
						groups.add(roleDB.getGroupName());
						logical.addRole(roleDB);
					}
				}

				logicalInDB.put(logicalDB.getLogicalID(), groups);
			}

			// The stored list was read before the refresh, so nodes just created from the rows are
			// not in it; for the ones that are, roles whose group has no row are removed.
			if (logicalList != null) {
				for (int i = 0; i < logicalList.length; i++) {
					VirtualLogicalObject logical = logicalList[i];
					if (logicalInDB.containsKey(logical.getId())) {
						Vector<String> groups = logicalInDB.get(logical.getId());
						VirtualLogicalRole[] roles = logical.getRoles();

						for (int j = 0; j < roles.length; j++) {
							if (!groups.contains(roles[j].getGroupName())) {
								logical.removeRole(roles[j]);
							}
						}
					} else {
						removeVirtualLogical(logical);
					}

				}
			}
		}

		logicalList = null;
	}

	/*
	 * необходимо что бы начала вызов внутри транзакции
	 */
	private void updateVirtualObjectParam(VirtualObject object, ObjectTable objectDB) {
		// Updates the cached node in place; the object id and hasData value are left unchanged.
		NodesConf conf = object.getNode();
		conf.setName(objectDB.getName());
		conf.setActive(objectDB.getActive());
		conf.setSeverity(objectDB.getSeverity());
		conf.setType(objectDB.getType());
		conf.setSystemType(objectDB.getModel());
		conf.setStatus(objectDB.getStatus());
		conf.setState(objectDB.getState());
	}

	/*
	 * необходимо что бы начала вызов внутри транзакции
	 */
	private void removeVirtualObject(VirtualObject object) {
		// Each logical node of the object is detached with its subtree before the object itself
		// leaves the set.
		VirtualLogicalObject[] logicalList = object.getLogicalsArray();

		if (logicalList != null) {
			for (int i = 0; i < logicalList.length; i++) {
				removeVirtualLogicalForObject(logicalList[i]);
			}
		}

		objects.remove(object);
	}

	/**
	 * Besides removing the node and its subtree, the node is taken off its object, and the object
	 * is dropped from the store once it has no logical nodes left.
	 */
	private void removeVirtualLogical(VirtualLogicalObject logical) {
		removeVirtualLogicalForObject(logical);

		VirtualObject object = logical.getObject();

		object.removeLogical(logical);

		if (object.getLogicals() != null && object.getLogicals().size() == 0) {
			objects.remove(object);
		}

	}

	/*
	 * необходимо что бы начала вызов внутри транзакции
	 */
	private void removeVirtualLogicalForObject(VirtualLogicalObject logical) {

		
		// Unlinking from the parent first keeps the parent's child list from pointing at the
		// removed node.
		VirtualLogicalObject parent = logical.getParent();

		if (parent != null) {
			parent.removeChild(logical);
			logical.setParent(null);
		}

		// рекурсивный удаление потомков
		removeVirtualLogicalChild(logical);

		logicalObjets.remove(logical);
	}

	/*
	 * необходимо что бы начала вызов внутри транзакции
	 */
	private void removeVirtualLogicalChild(VirtualLogicalObject logical) {
		// A child's object is removed when this child is its only logical node; with more nodes
		// only the link is dropped. Descendants are removed before the child itself, and the child
		// list is cleared at the end.
		VirtualLogicalObject[] childList = logical.getChildArray();

		if (childList != null) {
			for (int i = 0; i < childList.length; i++) {
				VirtualLogicalObject child = childList[i];

				VirtualObject objectChild = child.getObject();

				if (objectChild.getLogicals() != null) {
					if (objectChild.getLogicals().size() == 1) {
						objects.remove(objectChild);
						child.setObject(null);
					} else if (objectChild.getLogicals().size() > 1) {
						objectChild.removeLogical(child);
					}
				}

				removeVirtualLogicalChild(child);
				logicalObjets.remove(child);
			}
		}

		logical.setChild(null);
	}

	/**
	 * Mirrors updateVirtualObject for one logical node: a missing row removes it, a new row adds
	 * it with parent and roles, and an existing node gets its object and parent refreshed.
	 */
	public void updateVirtualLogical(Long logicalID) {

		EntityManager manager = null;
		UserTransaction tx = null;
		

		try {
			manager = ServerHelper.getPersistanceManager();
		} catch (Exception e1) {
			return;
		}

		try {
			tx = ServerHelper.getUserTransaction();
		} catch (Exception e) {
			return;
		}

		 try {
			 tx.begin();
		 } catch (Exception e) {
		 return;
		 }

		try {
			// получим данные из базы
			LogicalNodes logicalDB = manager.find(LogicalNodes.class, logicalID);

			// обновим данные в хранилище
			VirtualLogicalObject logical = findVirtualLogical(logicalID);

			// логический объект удален
			if (logicalDB == null) {

				if (logical != null) {
					removeVirtualLogical(logical);
				}

			} else {
				// логический объект добавлен
				if (logical == null) {
					logical = addLogicalToStorage(logicalDB);

					if (logicalDB.getParentID() != null) {
						VirtualLogicalObject parent = findVirtualLogical(logicalDB.getParentID());
						if (parent != null) {
							logical.setParent(parent);
						}
					}

					// role logic
					Set<LogicalRoles> roleSetDB = logicalDB.getLogicalRoles();
					Iterator<LogicalRoles> roleIteratorDB;

					if (roleSetDB != null) {
						roleIteratorDB = roleSetDB.iterator();
						while (roleIteratorDB.hasNext()) {
							LogicalRoles roleDB = roleIteratorDB.next();
							logical.addRole(roleDB);
						}
					}

				} else {
					// логический уже был - просто обновил данные
					// проверим на объект объект

					VirtualObject object = logical.getObject();

					// When the node now points at a different object, that object is added if not
					// stored, the node moves to it, and the old object is removed only if its row
					// is gone from the database.
					ObjectTable newObjectDB = logicalDB.getObjectTable();

					// в логическом узле не изменился объект
					if (logicalDB.getNodeID().equals(object.getId())) {
						updateVirtualObjectParam(object, newObjectDB);
					} else {
						// в логическом узле был изменен объект
						VirtualObject newObject = findVirtualObject(logicalDB.getNodeID());
						if (newObject == null) {
							newObject = addObjectToStorage(newObjectDB);
						}

						object.removeLogical(logical);

						ObjectTable oldObjectDB = manager.find(ObjectTable.class, object.getId());
						if (oldObjectDB == null) {
							removeVirtualObject(object);
						}

						logical.setObject(newObject);
					}

					// проверим деревоприявзку
					LogicalNodes newParentDb = logicalDB.getParent();

					VirtualLogicalObject oldLogicalParent = logical.getParent();

					Long newParentId = newParentDb != null ? newParentDb.getLogicalID() : null;
					Long oldParentId = oldLogicalParent != null ? oldLogicalParent.getId() : null;

					// Null-safe comparison: moving from no parent to a parent, from a parent to
					// none, or between two parents all trigger relinking. A new parent id that is
					// not stored leaves the node as a root.
					if (oldParentId == null ? newParentId != null : !oldParentId.equals(newParentId)) {
						if (oldLogicalParent != null) {
							oldLogicalParent.removeChild(logical);
						}

						VirtualLogicalObject newPatentLogical = newParentId != null ? findVirtualLogical(newParentId) : null;

						// добавим в новое дерево
						logical.setParent(newPatentLogical);
					}
				}
			}

			 tx.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				 tx.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Lists one name per role on the node, including "root", in the node's role order.
	 */
	public Vector<String> getGroupsForLogicalObject(Long id) {
		VirtualLogicalObject logical = findVirtualLogical(id);

		if (logical == null) {
			return null;
		}

		VirtualLogicalRole[] roles = logical.getRoles();

		Vector<String> groups = new Vector<String>();

		for (int i = 0; i < roles.length; i++) {
			VirtualLogicalRole role = roles[i];
			groups.add(role.getGroupName());
		}

		return groups;

	}

	/**
	 * Union of the groups over all the object's logical nodes, each name once, in the order first
	 * seen.
	 */
	public Vector<String> getGroupsForObject(Long objectID) {
		VirtualObject object = findVirtualObject(objectID);

		if (object == null) {
			return null;
		}
		VirtualLogicalObject[] logicals = object.getLogicalsArray();

		Vector<String> groups = new Vector<String>();

		for (int i = 0; i < logicals.length; i++) {

			VirtualLogicalRole[] roles = logicals[i].getRoles();

			for (int j = 0; j < roles.length; j++) {
				VirtualLogicalRole role = roles[j];

				if (!groups.contains(role.getGroupName())) {
					groups.add(role.getGroupName());
				}
			}

		}

		return groups;
	}

	/**
	 * Ids of the object's logical nodes in the given tree type, without duplicates; null if the
	 * object is unknown.
	 */
	public Vector<Long> getLogicalsObjectForObject(Long objectID, int treeType) {
		VirtualObject object = findVirtualObject(objectID);

		if (object == null) {
			return null;
		}

		Vector<Long> logicalsArray = new Vector<Long>();

		VirtualLogicalObject[] it = object.getLogicalsArray();

		for (int i = 0; i < it.length; i++) {
			VirtualLogicalObject logical = it[i];

			if (logical.getTreeType() == treeType) {

				if (!logicalsArray.contains(logical.getId())) {
					logicalsArray.add(logical.getId());
				}

			}

		}

		return logicalsArray;
	}

	/**
	 * Like the id variant, but returns converted nodes and leaves out those the group cannot see.
	 */
	public Vector<LogicalNodesConf> getLogicalsObjectForObject(Long objectID, int treeType, String group) {
		VirtualObject object = findVirtualObject(objectID);

		if (object == null) {
			return null;
		}

		Vector<LogicalNodesConf> logicalsArray = new Vector<LogicalNodesConf>();

		VirtualLogicalObject[] it = object.getLogicalsArray();

		for (int i = 0; i < it.length; i++) {
			VirtualLogicalObject logical = it[i];

			
			
			if (logical.getTreeType() == treeType) {
				LogicalNodesConf conf = logical.convertVirtualLogicalToLogical(group);
				if (conf != null) {
					logicalsArray.add(conf);
				}
			}

		}

		return logicalsArray;
	}
	
	/**
	 * Converts every logical node of the object regardless of tree type, keeping those visible to
	 * the group.
	 */
	public Vector<LogicalNodesConf> getLogicalsObjectForObject(Long objectID, String group) {
		VirtualObject object = findVirtualObject(objectID);

		if (object == null) {
			return null;
		}

		Vector<LogicalNodesConf> logicalsArray = new Vector<LogicalNodesConf>();

		VirtualLogicalObject[] it = object.getLogicalsArray();

		for (int i = 0; i < it.length; i++) {
			VirtualLogicalObject logical = it[i];

			
			LogicalNodesConf conf = logical.convertVirtualLogicalToLogical(group);
			if (conf != null) {
				logicalsArray.add(conf);
			}
	

		}

		return logicalsArray;
	}

	/**
	 * Ids of all the object's logical nodes, each once.
	 */
	public Vector<Long> getLogicalsObjectForObject(Long objectID) {
		VirtualObject object = findVirtualObject(objectID);

		if (object == null) {
			return null;
		}

		Vector<Long> logicalsArray = new Vector<Long>();

		VirtualLogicalObject[] it = object.getLogicalsArray();

		for (int i = 0; i < it.length; i++) {
			VirtualLogicalObject logical = it[i];

			if (!logicalsArray.contains(logical.getId())) {
				logicalsArray.add(logical.getId());
			}

		}

		return logicalsArray;
	}

	/**
	 * Returns the stored vector itself, so changes by the caller alter the store's group list.
	 */
	public Vector<String> allGrous() {
		return groups;
	}

	/**
	 * Setters from here on change only the cached node; nothing is written to the database, and
	 * unknown ids are ignored.
	 */
	public void setObjectActive(Long id, int active) {
		VirtualObject object = findVirtualObject(id);

		if (object != null) {
			object.getNode().setActive(active);
		}

	}

	public void setObjectHasData(Long id, int data) {
		VirtualObject object = findVirtualObject(id);

		if (object != null) {
			object.getNode().setHasData(data);
		}

	}

	/**
	 * Sets the node's flag for the group to 1 when any visible child's object has data or the
	 * child's own flag is 1, else 0. Returns true only when the stored value changed, which lets
	 * callers decide whether to propagate upward; false also for an unknown node or missing role.
	 */
	public boolean setLogicalHasData(Long id, String group) {
		VirtualLogicalObject logical = findVirtualLogical(id);
		VirtualLogicalRole role = logical != null ? logical.getRole(group) : null;

		if (role == null) {
			return false;
		}

		VirtualLogicalObject[] children = logical.getChildArray(group);

		int hasData = 0;

		for (int i = 0; i < children.length; i++) {
			VirtualLogicalObject child = children[i];

			VirtualLogicalRole childRole = child.getRole(group);

			VirtualObject object = child.getObject();

			if (object == null) {
				continue;
			}

			NodesConf conf = object.getNode();

			if (conf != null) {
				int objectData = conf.getHasData();

				if (objectData == 1) {
					hasData = 1;
					break;
				}

				// логический потомок имеет данные
				if (childRole.getChildHasData() == 1) {
					hasData = 1;
					break;
				}

			}

		}

		int oldLogicalHasData = role.getChildHasData();

		role.setChildHasData(hasData);

		if (oldLogicalHasData == hasData) {
			return false;
		}

		return true;

	}

	public void setObjectSate(Long id, int state) {
		VirtualObject object = findVirtualObject(id);

		if (object != null) {
			object.getNode().setState(state);
		}

	}

	public void setObjectSeverityAndStatus(Long id, int severity, int status, int state) {
		VirtualObject object = findVirtualObject(id);

		if (object != null) {
			NodesConf conf = object.getNode();
			conf.setSeverity(severity);
			conf.setStatus(status);
			conf.setState(state);
		}

	}

	//
	// Вернет значение severity, если severity действительно изменилось, иначе возвращает null
	// 
	public Integer updateSeverityChild(Long logicalID, String group) {
		// Among children with a role in the group and an object, those with active 0 feed the
		// maximum of their child severity and node severity, ignoring the value 5; active 1
		// children are counted. If all children are counted that way the result is -2, and with no
		// qualifying children it is -1. For child severity 2 and node severity 3 the result is 3.
		VirtualLogicalObject logical = findVirtualLogical(logicalID);

		if (logical == null) {
			return null;
		}

		VirtualLogicalRole role = logical.getRole(group);

		if (role != null) {

			VirtualLogicalObject[] childList = logical.getChildArray();

			int severity = -1;

			int notactiveCount = 0;

			for (int i = 0; i < childList.length; i++) {
				VirtualLogicalObject child = childList[i];

				VirtualLogicalRole childRole = child.getRole(group);
				if (childRole != null) {
					VirtualObject object = child.getObject();

					if (object == null) {
						continue;
					}

					if (object.getNode().getActive() == 0) {
						int newseverity = childRole.getChildSeverity();

						if (newseverity > severity && newseverity != 5) {
							severity = childRole.getChildSeverity();
						}

						newseverity = object.getNode().getSeverity();
						if (newseverity > severity && newseverity != 5) {
							severity = object.getNode().getSeverity();
						}
					} else if (object.getNode().getActive() == 1) {
						notactiveCount++;
					}

				}

			}
			// The count covers only children with a role in the group, while the length covers all
			// children, so -2 needs every child to have a role and active 1.
			if (notactiveCount == childList.length && childList.length != 0) {
				severity = -2;
			}

			if (role.getChildSeverity() != severity) {
				role.setChildSeverity(severity);
				return new Integer(severity);
			}

		}

		return null;
	}

	/**
	 * Returns false for an unknown node or when the proposed parent is any descendant of it, since
	 * moving under a descendant would create a cycle.
	 */
	public boolean checkAllowChangeLogicalParent(Long id, Long newParent) {
		VirtualLogicalObject logical = findVirtualLogical(id);

		if (logical == null) {
			return false;
		}

		return checkAllowChangeLogicalParent(logical, newParent);
	}

	/**
	 * First checks direct children, then recurses into each child, so the whole subtree is
	 * searched.
	 */
	private boolean checkAllowChangeLogicalParent(VirtualLogicalObject logical, Long newParent) {

		VirtualLogicalObject[] childs = logical.getChildArray();

		for (int i = 0; i < childs.length; i++) {
			VirtualLogicalObject child = childs[i];
			if (child.getId().equals(newParent)) {
				return false;
			}
		}

		for (int i = 0; i < childs.length; i++) {
			VirtualLogicalObject child = childs[i];
			if (!checkAllowChangeLogicalParent(child, newParent)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the parent id only when the node exists, has a parent and carries the group.
	 */
	public Long getLogicalParent(Long logicalID, String group) {
		VirtualLogicalObject logical = findVirtualLogical(logicalID);

		if (logical != null) {
			if (logical.getParent() != null && logical.containsGroup(group)) {
				return logical.getParent().getId();
			}
		}

		return null;
	}

	/**
	 * Each cache reset is guarded so a runtime failure in one still lets the next ones run; the
	 * last reset is not guarded and its exception reaches the caller.
	 */
	public void resetCache() {

		try {
			TreeTypes.resetCashe();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		try {
			XMLHelper.clearCache();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		try {
			LocalesHelper.loadLocale();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		try {
			DimensionHelper.resetCashe();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		ServerCacher.getInstance().resetCache();
	}

	@Override
	public List<LogicalNodesConf> findParentObject(Long objectID, int treeType, int systemtype, int type, String groupName) {
		VirtualObject o = findVirtualObject(objectID);
		VirtualLogicalObject[] ls = o != null ? o.getLogicalsArray() : new VirtualLogicalObject[0];

		List<LogicalNodesConf> all = new ArrayList<LogicalNodesConf>();
		for (VirtualLogicalObject l : ls) {
			if (l.getTreeType() != treeType) {
				continue;
			}
			LogicalNodesConf p = findParentObject(l, systemtype, type, groupName);
			if (p != null) {
				all.add(p);
			}
		}
		return all;
	}

	@Override
	public LogicalNodesConf findParentObject(VirtualLogicalObject logical, int systemtype, int type, String groupName) {
		VirtualLogicalObject parent = logical.getParent();
		if (parent == null) {
			return null;
		}

		if (parent.getObject().getNode().getSystemType() == systemtype) {
			return parent.convertVirtualLogicalToLogical(groupName);
		}
		if (parent.getObject().getNode().getType() == type) {
			return parent.convertVirtualLogicalToLogical(groupName);
		}
		return findParentObject(parent, systemtype, type, groupName);
	}

}
