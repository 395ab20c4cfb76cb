package satis.clientfe.virtualstorage;

/**
 * A group that sees an object. Its identity is the group name alone, so an object holds one role
 * per group.
 */
public class VirtualObjectRole implements Comparable<VirtualObjectRole> {

	String groupName;

	public VirtualObjectRole(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	/**
	 * Orders by group name. A null group throws.
	 */
	public int compareTo(VirtualObjectRole object) {
		if (object == null)
			return -1;
		return groupName.compareTo(object.getGroupName());
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof VirtualObjectRole))
			return false;
		return compareTo((VirtualObjectRole) obj) == 0;
	}

	public int hashCode() {
		return groupName.hashCode();
	}
}
