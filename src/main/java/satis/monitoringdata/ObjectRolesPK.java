/*
 * Embeddable key of group name and object ID. Two keys are equal when both parts match, with nulls
 * in the same position counted as a match. The hash comes from the two values joined as text, e.g.
 * ("ops", 9) gives "ops9".
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class ObjectRolesPK implements Serializable {


	/**
	 * Package-private, so ObjectRoles.setGroupName in the same package can write groupName
	 * directly.
	 */
	Long objectID;
	
	public ObjectRolesPK()
	{
		
	}
	
	public ObjectRolesPK(String groupName, Long objectID) {
		this.groupName = groupName;
		this.objectID = objectID;
	}
	
	public boolean equals(Object obj){
		if (obj != null && this.getClass().equals(obj.getClass())) {
			ObjectRolesPK that = (ObjectRolesPK)obj;
			// Null-safe per part: (null, 3) equals (null, 3), but ("ops", null) does not equal
			// ("ops", 3).
			if ((groupName == null && that.groupName == null || 
				 groupName != null && groupName.equals(that.groupName) ) && 
				(objectID == null && that.objectID == null ||
				 objectID != null && objectID.equals(that.objectID) ) ) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	public int hashCode() {
		// (null, null) hashes the string "nullnull", so an empty key can still go into hash-based
		// collections.
		return (groupName + objectID).hashCode();
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public Long getObjectID() {
		return objectID;
	}

	public void setObjectID(Long objectID) {
		this.objectID = objectID;
	}

	String groupName;



}
