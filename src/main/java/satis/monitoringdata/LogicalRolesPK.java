/*
 * Embeddable two-part key of group name and logical ID. In equality, two nulls in the same
 * position count as a match, and the hash joins both values as text.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class LogicalRolesPK implements Serializable {

	private static final long serialVersionUID = 6459004759654818700L;
	/**
	 * Public so that LogicalRoles can set them directly.
	 */
	public String groupName;
	public Long logicalID;
	
	public LogicalRolesPK()
	{
		
	}
	
	public LogicalRolesPK(String groupName, Long logicalID) {
		this.groupName = groupName;
		this.logicalID = logicalID;
	}
	
	public boolean equals(Object obj){
		if (obj != null && this.getClass().equals(obj.getClass())) {
			LogicalRolesPK that = (LogicalRolesPK)obj;
			// Each part matches when both sides are null or both are equal: (null, 4) equals
			// (null, 4) but not ("ops", 4).
			if ((groupName == null && that.groupName == null || 
				 groupName != null && groupName.equals(that.groupName) ) && 
				(logicalID == null && that.logicalID == null ||
				 logicalID != null && logicalID.equals(that.logicalID) ) ) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	public int hashCode() {
		// ("ops", 7) hashes "ops7", and (null, null) hashes "nullnull", so null parts do not throw
		// here.
		return (groupName + logicalID).hashCode();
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



}
