/*
 * Declares the operations the client front end uses to read and maintain a virtual storage of
 * logical nodes and objects, scoped by group. getGroup turns a user name into the group name that
 * most lookups, tree walks and access checks take. Other methods change groups, users, logical
 * assignments and object state.
 */
package satis.clientfe.virtualstorage;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;

/**
 * Access checks come in two forms, one per user name and one per group name, for both logical
 * nodes and objects.
 */
public interface VirtualStorageProxy {
	/**
	 * Values meant for the updateType argument of updateVirtualObject.
	 */
	public final static int updateType_ChangeObject = 0x1;
	public final static int updateType_ChangeLogicals = 0x2;
	public final static int updateType_ChangeSystems = 0x2;

	boolean isMaster();

	/**
	 * Gives a logical node's children as seen by the given group.
	 */
	public Vector<LogicalNodesConf> getNodesDownLevel(Long logID, String group);

	public boolean setLogicalHasData(Long id, String group);

	/**
	 * Maps a user name to the group name that the group-scoped methods of this interface take as
	 * their group argument.
	 */
	String getGroup(String user);

	public boolean checkAccessToLogicalForUser(String user, Long targetId);

	public boolean checkAccessToLogicaForGroup(String group, Long targetId);

	public boolean checkAccessToObjectForUser(String user, Long targetId);

	public boolean checkAccessToObjectForGroup(String group, Long targetId);

	LogicalNodesConf getNode(Long id, String group);

	Vector<Long> findChildController(Long targetId);

	Vector<Long> findController(Long id);

	Vector<LogicalNodesConf> getNodesByVector(Vector<?> segmentsToDetails,
			String group);

	void updateVirtualObject(Long id, int updateType);

	Vector<String> getGroupsForLogicalObject(Long id);

	Vector<String> getGroupsForObject(Long objectId);

	Vector<String> allGrous();

	void setObjectActive(Long id, int active);

	/**
	 * Takes the node being moved and the proposed new parent and answers whether that move is
	 * allowed.
	 */
	boolean checkAllowChangeLogicalParent( Long targetId, Long logicalParentID );

	void updateVirtualLogical(Long logical_id);

	void addGroup(String groupName);

	void addUser(String userName, String groupName);

	void deleteUser(String userName);

	void changeUserGroup( String userName, String groupName );

	void deleteGroup(String groupName);

	/**
	 * Together with addLogicalsForGroup, changes the set of logical ids a group is given, removing
	 * or adding the listed ids.
	 */
	void removeLogicalForGroup(String groupName, Vector<Long> children_id);

	void addLogicalsForGroup(String groupName, Vector<Long> children_id);

	/**
	 * treeType is an int code. The same kind of code is passed to the three-argument
	 * getLogicalsObjectForObject and to findParentObject.
	 */
	Vector<Long> getLogicalIDForGroup(String group, int treeType);

	Vector<Long> getLogicalsObjectForObject(Long targetId);

	void setObjectSeverityAndStatus(Long objectId, int severity,
			int status, int state);

	void setObjectHasData( Long objectId, int hasData );

	void setObjectSate(Long objectId, int state);

	NodesConf getObject(Long targetId);

	Hashtable<Long, String> getTeleport(Long objectId);

	Vector<LogicalNodesConf> getTreeFormObject(Long targetId, String group);

	Integer updateSeverityChild(Long logicalID, String groupName);

	Long getLogicalParent(Long id, String group);

	/**
	 * Overloads follow the same split: one filters by tree type for a group, the other by
	 * group.
	 */
	Vector<LogicalNodesConf> getLogicalsObjectForObject(
			Long objectId, int treeType, String group);

	/**
	 * Returns node objects as one group sees them, while the single-argument overload returns bare
	 * ids.
	 */
	Vector<LogicalNodesConf> getLogicalsObjectForObject(
			Long targetId, String group);

	public void resetCache();

	/**
	 * Returns a List rather than the Vector that the other node queries return.
	 */
	public List<LogicalNodesConf> findParentObject( Long id, int treeType, int systemtype, int type, String groupName );

}
