/*
 * Records that a logical node belongs to a named group, together with that group's child severity
 * and child-has-data values. Roles compare and test equal by logical id and group name only, so a
 * probe built from just those two keys matches a stored role whatever its int fields hold.
 */
package satis.clientfe.virtualstorage;

public class VirtualLogicalRole  implements Comparable<VirtualLogicalRole> {

	String groupName;
	Long  logicalID;
	int childSeverity;
	int childHasData;
	
	public VirtualLogicalRole( Long logicalID, String groupName ) {

		this.logicalID = logicalID;
		this.groupName = groupName;
		// -1 is the default child severity until a setter changes it.
		this.childSeverity = -1;
		this.childHasData = 0;
	}
	
	public int getChildSeverity() {
		return childSeverity;
	}
	public void setChildSeverity(int childSeverity) {
		this.childSeverity = childSeverity;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public Long getLogicalID() {
		return logicalID;
	}
	public void setLogicalID(Long logicalID) {
		this.logicalID = logicalID;
	}
	/**
	 * A null argument returns -1. Example: (3,"B") sorts before (4,"A") because the id decides
	 * first, and (4,"A") sorts before (4,"B").
	 */
	public int compareTo(VirtualLogicalRole object) {
		
		if( object == null )
			return -1;
		int result = logicalID.compareTo(object.getLogicalID());
		if( result != 0 )
			return result;
		result = groupName.compareTo(object.getGroupName());
		
		return result;
	}

	public boolean equals(Object obj) {
		if( obj == null )
			return false;
		if (!(obj instanceof VirtualLogicalRole))
			return false;

		VirtualLogicalRole logical = (VirtualLogicalRole) obj;
		int result = compareTo(logical);
		if (result == 0)
			return true;
		return false;
	}

	public int getChildHasData() {
		return childHasData;
	}

	public void setChildHasData(int childHasData) {
		this.childHasData = childHasData;
	}
	
}
