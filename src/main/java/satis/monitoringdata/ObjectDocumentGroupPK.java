/*
 * Four-part composite key of object id, group name, document name and type, embeddable as an
 * entity identifier. The four-argument constructor fills every part at once. The no-argument
 * constructor and the setters serve the persistence layer. Equality checks the parts in
 * declaration order and stops at the first mismatch. The hash is taken over the parts joined as
 * text.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class ObjectDocumentGroupPK implements Serializable {

	private static final long serialVersionUID = 7842857557272753614L;

	/**
	 * Boxed, so it may be null. In that case equals matches only another key whose objectID is
	 * also null.
	 */
	Long objectID;
	String groupName;
	String name;
	String type;

	public ObjectDocumentGroupPK() {
	}

	public ObjectDocumentGroupPK(Long objectID, String groupName, String name, String type) {
		this.objectID = objectID;
		this.groupName = groupName;
		this.name = name;
		this.type = type;
	}

	public Long getObjectID() {
		return objectID;
	}

	public void setObjectID(Long objectID) {
		this.objectID = objectID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// Exact class match is required, so a subclass instance is never equal.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		ObjectDocumentGroupPK that = (ObjectDocumentGroupPK) obj;
		if (!(this.objectID == null && that.objectID == null || this.objectID != null && this.objectID.equals(that.objectID))){
			return false;
		}
		if (!(this.groupName == null && that.groupName == null || this.groupName != null && this.groupName.equals(that.groupName))){
			return false;
		}
		if (!(this.name == null && that.name == null || this.name != null && this.name.equals(that.name))){
			return false;
		}
		if (!(this.type == null && that.type == null || this.type != null && this.type.equals(that.type))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// For example, (5,"g","n","t") hashes the text "5gnt". A null objectID contributes "null",
		// giving "nullgnt".
		return (new StringBuilder()).append(objectID).append(groupName).append(name).append(type).toString().hashCode();
	}
}
