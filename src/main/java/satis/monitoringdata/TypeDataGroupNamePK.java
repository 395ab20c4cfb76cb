/*
 * Composite key made of a type id, a group code and a language, used as the identifier of
 * TypeDataGroupName. It has only a no-argument constructor, so the setters must fill every part.
 * This should be done before the key is hashed or put into a set or map, since the hash changes
 * with each part.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * Key of a localized type group name: group of a type and language.
 */
@Embeddable
public class TypeDataGroupNamePK implements Serializable {

	private static final long serialVersionUID = -6722460804300603111L;

	/**
	 * A primitive, so an unset key has typeID 0 and is compared with ==.
	 */
	int typeID;
	String code;
	String lang;

	public TypeDataGroupNamePK() {
	}

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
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
		// Requires exactly the same class.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		TypeDataGroupNamePK that = (TypeDataGroupNamePK) obj;
		if (!(this.typeID == that.typeID)){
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
		// For example, (2,"net","en") hashes "2netEn" with its cases kept, i.e. "2neten" for those
		// values. The same hash arises from (2,"ne","ten"), which equals rejects.
		return (new StringBuilder()).append(typeID).append(code).append(lang).toString().hashCode();
	}
}
