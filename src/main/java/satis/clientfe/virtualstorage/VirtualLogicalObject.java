/*
 * Represents one node of a logical tree built over a monitored object. Each node holds its parent,
 * a sorted set of children, the groups it takes part in as VirtualLogicalRole entries, and a link
 * to a VirtualObject whose NodesConf supplies the node's status data. setParent and setObject also
 * register this node on the other side of the link. Group membership is checked with probe roles
 * keyed by (id, group). convertVirtualLogicalToLogical combines the node data, the group's role
 * and the leaf test into one LogicalNodesConf.
 */
package satis.clientfe.virtualstorage;

import java.util.SortedSet;
import java.util.Vector;

import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;
import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.LogicalRoles;

/**
 * Ordering and equality both use the id alone, so two instances with the same id count as the same
 * node in the child and logical sets.
 */
public class VirtualLogicalObject implements Comparable<VirtualLogicalObject> {
	Long id;
	VirtualObject object = null;
	int treeType;
	int relationType;
	int parentRole;
	int childRole;

	/**
	 * The four int properties start at zero until setProperties or their setters fill them.
	 */
	public VirtualLogicalObject(Long id) {
		this.id = id;
		treeType = 0;
		parentRole = 0;
		childRole = 0;
		relationType = 0;
	}

	/**
	 * Roles sort by logical id, then group name, as VirtualLogicalRole.compareTo defines, which is
	 * what the tailSet lookup in getRole depends on.
	 */
	SatisSyncTreeSet<VirtualLogicalObject> child = new SatisSyncTreeSet<VirtualLogicalObject>();
	SatisSyncTreeSet<VirtualLogicalRole> roles = new SatisSyncTreeSet<VirtualLogicalRole>();

	public SatisSyncTreeSet<VirtualLogicalObject> getChild() {
		return child;

	}

	public VirtualLogicalObject[] getChildArray() {
		return child.toArray(new VirtualLogicalObject[0]);
	}

	/**
	 * A child's roles carry that child's own id, not this node's, so the probe's logical id is
	 * switched to each child's id before the lookup.
	 */
	public VirtualLogicalObject[] getChildArray(String group) {
		VirtualLogicalObject[] array = this.child.toArray(new VirtualLogicalObject[0]);
		Vector<VirtualLogicalObject> groupArray = new Vector<VirtualLogicalObject>(array.length);
		// one probe role, re-pointed at each child, to test group membership
		VirtualLogicalRole role = new VirtualLogicalRole(id, group);
		for (int i = 0; i < array.length; i++) {
			VirtualLogicalObject child = array[i];
			role.setLogicalID(child.getId());
			if (child.containsGroup(role))
				groupArray.add(child);
		}
		return groupArray.toArray(new VirtualLogicalObject[0]);

	}

	/**
	 * Returns true when no child has a role for the group, including when there are no children. A
	 * node whose children all belong to other groups still counts as a leaf for this group.
	 */
	public boolean isLeaf(String group) {
		if (this.child == null)
			return true;
		VirtualLogicalObject[] array = this.child.toArray(new VirtualLogicalObject[0]);
		VirtualLogicalRole role = new VirtualLogicalRole(id, group);
		for (int i = 0; i < array.length; i++) {
			VirtualLogicalObject child = array[i];
			role.setLogicalID(child.getId());
			if (child.containsGroup(role))
				return false;
		}
		return true;

	}

	public void setChild(SatisSyncTreeSet<VirtualLogicalObject> child) {
		this.child = child;
	}

	VirtualLogicalObject parent = null;

	public VirtualLogicalObject getParent() {
		return parent;
	}

	/**
	 * Also adds this node to the new parent's child set so the link holds both ways. Passing null
	 * only clears the field.
	 */
	public void setParent(VirtualLogicalObject parent) {
		this.parent = parent;
		if (parent != null)
			parent.addChild(this);
	}

	/**
	 * A null argument returns -1, which places this node before it.
	 */
	@Override
	public int compareTo(VirtualLogicalObject object) {
		if (object == null)
			return -1;
		return id.compareTo(object.getId());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public VirtualObject getObject() {
		return object;
	}

	/**
	 * Also adds this node to the object's logical set, so VirtualObject.getLogicals sees it.
	 */
	public void setObject(VirtualObject object) {
		this.object = object;
		if (object != null)
			object.addLogical(this);
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof VirtualLogicalObject))
			return false;
		VirtualLogicalObject logical = (VirtualLogicalObject) obj;
		return id.equals(logical.getId());
	}

	public void addChild(VirtualLogicalObject logical) {
		child.add(logical);
	}

	public void removeChild(VirtualLogicalObject logical) {
		child.remove(logical);
	}

	/**
	 * The role is keyed by this node's id and the group, so removeRole(group) and getRole(group)
	 * can find it again with a new probe built from the same key.
	 */
	public void addRole(String group, int childSeverity) {
		VirtualLogicalRole role = new VirtualLogicalRole(id, group);
		role.setChildSeverity(childSeverity);
		roles.add(role);
	}

	public void removeRole(String group) {
		VirtualLogicalRole role = new VirtualLogicalRole(id, group);
		roles.remove(role);
	}

	public void addRole(VirtualLogicalRole role) {
		roles.add(role);
	}

	public void removeRole(VirtualLogicalRole role) {
		roles.remove(role);
	}

	public int getChildRole() {
		return childRole;
	}

	public void setChildRole(int childRole) {
		this.childRole = childRole;
	}

	public int getParentRole() {
		return parentRole;
	}

	public void setParentRole(int parentRole) {
		this.parentRole = parentRole;
	}

	public int getRelationType() {
		return relationType;
	}

	public void setRelationType(int relationType) {
		this.relationType = relationType;
	}

	public int getTreeType() {
		return treeType;
	}

	public void setTreeType(int treeType) {
		this.treeType = treeType;
	}

	public void setProperties(LogicalNodes logicalDB) {
		childRole = logicalDB.getChildRole();
		parentRole = logicalDB.getParentRole();
		relationType = logicalDB.getRelationType();
		treeType = logicalDB.getTreeType();
	}

	public VirtualLogicalRole[] getRoles() {
		return roles.toArray((new VirtualLogicalRole[0]));
	}

	/**
	 * The database child status becomes the role's child severity.
	 */
	public void addRole(LogicalRoles logicalRolesDB) {
		addRole(logicalRolesDB.getGroupName(), logicalRolesDB.getChildStatus());

	}

	public boolean containsGroup(String groupName) {
		VirtualLogicalRole role = new VirtualLogicalRole(id, groupName);
		return roles.contains(role);
	}

	public boolean containsGroup(VirtualLogicalRole role) {
		return roles.contains(role);
	}

	/**
	 * Returns the stored role, not the probe, so the caller gets its child severity and
	 * child-has-data values. Example: with roles (5,"A") and (5,"C"), getRole("B") finds (5,"C")
	 * first, which is not equal to the probe, so it returns null.
	 */
	public VirtualLogicalRole getRole(String group) {
		VirtualLogicalRole role = new VirtualLogicalRole(id, group);
		// the first element at or after the probe is the match, if present
		SortedSet<VirtualLogicalRole> set = roles.tailSet(role);
		if (set == null || set.isEmpty())
			return null;
		VirtualLogicalRole temp = set.first();
		if (temp.equals(role))
			return temp;
		return null;

	}

	/**
	 * Returns null when the node has no role for the group. Otherwise getObject() and its node
	 * must be non-null, because both are dereferenced.
	 */
	public LogicalNodesConf convertVirtualLogicalToLogical(String group) {
		VirtualLogicalRole role = getRole(group);
		if (role == null)
			return null;

		LogicalNodesConf conf = new LogicalNodesConf();

		NodesConf node = getObject().getNode();
		conf.setId(id);
		conf.setObjectId(node.getObjectID());
		conf.setActive(node.getActive());
		// The level is always written as 0 here, whatever the node's depth.
		conf.setLevel(0);
		conf.setSystemType(node.getSystemType());
		// The error-child value comes from the group's role, not from the node, so it can differ
		// between groups.
		conf.setErrorChild(role.getChildSeverity());
		conf.setName(node.getName());
		conf.setSeverity(node.getSeverity());
		conf.setStatus(node.getStatus());
		conf.setType(getObject().getNode().getType());
		conf.setTreeType(treeType);
		conf.setState(node.getState());
		conf.setChildRole(childRole);
		conf.setParentRole(parentRole);
		conf.setRelationType(relationType);
		conf.setHasData(node.getHasData());
		conf.setChildHasData(role.getChildHasData());

		// Only a non-root node gets a parent id; a root leaves that field unset.
		if (getParent() != null)
			conf.setParent(getParent().getId());
		conf.setLeaf(isLeaf(group));

		return conf;
	}

}
