/*
 * Composite key of a logical node ID, group name, document name and type, embedded in an entity.
 * Two keys are equal only when they are exactly the same class and all four values match. The hash
 * is built from those same four values joined as text, so equal keys always hash alike.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class LogicalDocumentPK implements Serializable {

	Long logicalID;

	public Long getLogicalID() {
		return logicalID;
	}

	public void setLogicalID(Long logicalID) {
		this.logicalID = logicalID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LogicalDocumentPK() {
	}

	/**
	 * Arguments come in ID, group, name, type order, while hashCode joins them as group, ID, name,
	 * type.
	 */
	public LogicalDocumentPK(Long logicalID, String groupName, String name, String type) {
		this.logicalID = logicalID;
		this.name = name;
		this.groupName = groupName;
		this.type = type;
	}

	/**
	 * Uses getClass rather than instanceof, so a subclass instance never equals a plain key and
	 * equality stays symmetric.
	 */
	public boolean equals(Object obj) {
		if (obj != null && this.getClass().equals(obj.getClass())) {
			LogicalDocumentPK that = (LogicalDocumentPK) obj;
			if (that.getGroupName().equals(groupName) && that.getName().equals(name)
					&& that.getLogicalID().equals(logicalID) && that.getType().equals(type)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Joins group, ID, name and type as text: group "g", ID 5, name "n", type "t" hash the string
	 * "g5nt". ("g1", 2, ...) can give the same string as ("g", 12, ...), but equals still tells
	 * them apart.
	 */
	public int hashCode() {
		return (groupName + logicalID + name + type).hashCode();
	}

	String name;

	String groupName;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	String type;

}
