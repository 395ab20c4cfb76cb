/*
 * Holds one monitored object: its NodesConf data, the sorted set of logical nodes that show it,
 * and the groups it belongs to as VirtualObjectRole entries. VirtualLogicalObject.setObject calls
 * addLogical, so every logical node linked that way appears here. VirtualLogicalObject reads the
 * node data from here when it builds its LogicalNodesConf. Equality and ordering use the id alone.
 */
package satis.clientfe.virtualstorage;

import java.util.SortedSet;

import satis.clienttree.NodesConf;
import satis.monitoringdata.ObjectRoles;

public class VirtualObject implements Comparable<VirtualObject> {
	Long id;
	SatisSyncTreeSet<VirtualLogicalObject> logicals = new SatisSyncTreeSet<VirtualLogicalObject>();
	SatisSyncTreeSet<VirtualObjectRole> roles = new SatisSyncTreeSet<VirtualObjectRole>();

	public NodesConf getNode() {
		return node;
	}

	public void setNode(NodesConf node) {
		this.node = node;
	}

	NodesConf node = null;

	public VirtualObject(Long id) {
		this.id = id;
	}

	/**
	 * Unlike VirtualLogicalObject.compareTo, there is no null check, so a null argument throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(VirtualObject object) {
		return id.compareTo(object.getId());
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public SatisSyncTreeSet<VirtualLogicalObject> getLogicals() {
		return logicals;
	}

	public VirtualLogicalObject[] getLogicalsArray() {
		return logicals.toArray(new VirtualLogicalObject[0]);
	}

	public void setLogicals(SatisSyncTreeSet<VirtualLogicalObject> logicals) {
		this.logicals = logicals;
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof VirtualObject))
			return false;
		VirtualObject logical = (VirtualObject) obj;
		return id.equals(logical.getId());
	}

	public void addLogical(VirtualLogicalObject logical) {
		logicals.add(logical);
	}

	public void removeLogical(VirtualLogicalObject logical) {
		logicals.remove(logical);
	}

	public VirtualObjectRole[] getRoles() {
		return roles.toArray(new VirtualObjectRole[0]);
	}

	public void addRole(ObjectRoles logicalRolesDB) {
		addRole(logicalRolesDB.getGroupName());

	}

	/**
	 * The role is built from the group name alone, so the group name is the only key that
	 * containsGroup, removeRole and getRole use.
	 */
	public void addRole(String group) {
		VirtualObjectRole role = new VirtualObjectRole(group);
		roles.add(role);
	}

	public boolean containsGroup(String groupName) {
		VirtualObjectRole role = new VirtualObjectRole(groupName);
		return roles.contains(role);
	}

	public boolean containsGroup(VirtualLogicalRole role) {
		return roles.contains(role);
	}

	public void removeRole(String group) {
		VirtualObjectRole role = new VirtualObjectRole(group);
		roles.remove(role);
	}

	public void addRole(VirtualObjectRole role) {
		roles.add(role);
	}

	public void removeRole(VirtualObjectRole role) {
		roles.remove(role);
	}

	/**
	 * Uses the same tail-set lookup as VirtualLogicalObject.getRole. It returns the stored role
	 * equal to the probe, or null when the set holds nothing at or after the probe or the first
	 * such element differs.
	 */
	public VirtualObjectRole getRole(String group) {
		VirtualObjectRole role = new VirtualObjectRole(group);
		// the first element at or after the probe is the match, if present
		SortedSet<VirtualObjectRole> set = roles.tailSet(role);
		if (set == null || set.isEmpty())
			return null;
		VirtualObjectRole temp = set.first();
		if (temp.equals(role))
			return temp;
		return null;

	}

}
