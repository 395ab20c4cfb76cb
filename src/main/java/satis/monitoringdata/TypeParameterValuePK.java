/*
 * Composite key of a type id, a group code, a parameter code and a language, so one type parameter
 * can have a row per language. Only a no-argument constructor exists, so the setters must fill
 * every part before the key is used in a hashed collection. The primitive typeID defaults to 0 and
 * is compared with ==.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class TypeParameterValuePK implements Serializable {

	private static final long serialVersionUID = -8413677258813023592L;

	int typeID;
	String groupcode;
	String code;
	/**
	 * A null lang matches only another null lang.
	 */
	String lang;

	public TypeParameterValuePK() {
	}

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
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
		// Requires the exact same class; a subclass instance is never equal.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		TypeParameterValuePK that = (TypeParameterValuePK) obj;
		if (!(this.typeID == that.typeID)){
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
		// For example, (3,"net","rx","en") hashes "3netrxen". A null part adds "null" to that
		// text.
		return (new StringBuilder()).append(typeID).append(groupcode).append(code).append(lang).toString().hashCode();
	}
}
