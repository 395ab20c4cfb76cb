/*
 * Composite key of object id, group code and parameter code, embeddable as an entity identifier.
 * There is only a no-argument constructor, so callers fill the key through the setters. A key's
 * hash changes as its parts are set. It should therefore be complete before it is put into a
 * hashed set or map, or it may not be found again.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class ObjectParameterPK implements Serializable {

	private static final long serialVersionUID = -6446537461979908880L;

	Long objectID;
	String groupcode;
	String code;

	public ObjectParameterPK() {
	}

	public Long getObjectID() {
		return objectID;
	}

	public void setObjectID(Long objectID) {
		this.objectID = objectID;
	}

	public String getGroupcode() {
		return groupcode;
	}

	public void setGroupcode(String groupcode) {
		this.groupcode = groupcode;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// A subclass instance never matches, since the classes must be identical.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		ObjectParameterPK that = (ObjectParameterPK) obj;
		if (!(this.objectID == null && that.objectID == null || this.objectID != null && this.objectID.equals(that.objectID))){
			return false;
		}
		if (!(this.groupcode == null && that.groupcode == null || this.groupcode != null && this.groupcode.equals(that.groupcode))){
			return false;
		}
		if (!(this.code == null && that.code == null || this.code != null && this.code.equals(that.code))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// For example, (9,"net","cpu") hashes the text "9netcpu". The same hash arises from
		// (9,"ne","tcpu"), which equals still rejects.
		return (new StringBuilder()).append(objectID).append(groupcode).append(code).toString().hashCode();
	}
}
