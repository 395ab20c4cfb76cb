/*
 * Composite key of object id, document name and type, embeddable as an entity identifier. The
 * three-argument constructor builds a complete key. Equality compares each part, treating two
 * nulls as a match. The hash comes from the parts joined as text, so equal keys always hash alike.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class ObjectDocumentPK implements Serializable {

	private static final long serialVersionUID = -712876792182590040L;

	/**
	 * Boxed id: null is allowed and equals only another null.
	 */
	Long objectID;
	String name;
	String type;

	public ObjectDocumentPK() {
	}

	public ObjectDocumentPK(Long objectID, String name, String type) {
		this.objectID = objectID;
		this.name = name;
		this.type = type;
	}

	public Long getObjectID() {
		return objectID;
	}

	public void setObjectID(Long objectID) {
		this.objectID = objectID;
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
		// Only the exact same class can be equal, not a subclass.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		ObjectDocumentPK that = (ObjectDocumentPK) obj;
		if (!(this.objectID == null && that.objectID == null || this.objectID != null && this.objectID.equals(that.objectID))){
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
		// (5,"a","b") and (5,"","ab") both hash the text "5ab", but equals separates them on name.
		return (new StringBuilder()).append(objectID).append(name).append(type).toString().hashCode();
	}
}
