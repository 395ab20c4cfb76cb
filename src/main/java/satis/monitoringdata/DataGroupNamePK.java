/*
 * Composite key embedded in DataGroupName. Value equality over objectID, code and lang picks one
 * language of one group, and hashCode is built from the same three parts.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * Key of a localized group name: group of an object and language.
 */
@Embeddable
public class DataGroupNamePK implements Serializable {

	private static final long serialVersionUID = 815198724085755879L;

	Long objectID;
	String code;
	String lang;

	public DataGroupNamePK() {
	}

	public Long getObjectID() {
		return objectID;
	}

	public void setObjectID(Long objectID) {
		this.objectID = objectID;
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
		// This compares exact classes rather than using instanceof, so an instance of a subclass
		// never equals this key.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		DataGroupNamePK that = (DataGroupNamePK) obj;
		if (!(this.objectID == null && that.objectID == null || this.objectID != null && this.objectID.equals(that.objectID))){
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
		// Hashes the concatenated text of the parts, with nulls written as "null"; objectID 7,
		// code "A" and lang "en" hash the string "7Aen". Equal keys build the same string and
		// therefore the same hash.
		return (new StringBuilder()).append(objectID).append(code).append(lang).toString().hashCode();
	}
}
