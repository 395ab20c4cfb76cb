/*
 * Composite key of object id, group code, parameter code and language, embeddable as an entity
 * identifier. Keys that differ only in lang are distinct, so one parameter can hold a row per
 * language. There is only a no-argument constructor, so the setters must fill every part before
 * the key goes into a hashed collection.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class ObjectParameterValuePK implements Serializable {

	private static final long serialVersionUID = 5942011254614206874L;

	Long objectID;
	String groupcode;
	String code;
	/**
	 * Last part compared. A null lang matches only another null lang.
	 */
	String lang;

	public ObjectParameterValuePK() {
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

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// Requires the exact same class; a subclass instance is not equal.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		ObjectParameterValuePK that = (ObjectParameterValuePK) obj;
		if (!(this.objectID == null && that.objectID == null || this.objectID != null && this.objectID.equals(that.objectID))){
			return false;
		}
		if (!(this.groupcode == null && that.groupcode == null || this.groupcode != null && this.groupcode.equals(that.groupcode))){
			return false;
		}
		if (!(this.code == null && that.code == null || this.code != null && this.code.equals(that.code))){
			return false;
		}
		if (!(this.lang == null && that.lang == null || this.lang != null && this.lang.equals(that.lang))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// For example, (9,"net","cpu","en") hashes "9netcpuen". A null part adds "null" to that
		// text.
		return (new StringBuilder()).append(objectID).append(groupcode).append(code).append(lang).toString().hashCode();
	}
}
