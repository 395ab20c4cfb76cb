/*
 * Composite key of a parameter group, made of objectID and code; these are the columns
 * DataGroupName joins on.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * Key of a parameter group of an object.
 */
@Embeddable
public class DataGroupPK implements Serializable {

	private static final long serialVersionUID = 4975546511647415561L;

	Long objectID;
	String code;

	public DataGroupPK() {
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

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// This compares exact classes, so a DataGroupNamePK with the same objectID and code still
		// never equals a DataGroupPK.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		DataGroupPK that = (DataGroupPK) obj;
		if (!(this.objectID == null && that.objectID == null || this.objectID != null && this.objectID.equals(that.objectID))){
			return false;
		}
		if (!(this.code == null && that.code == null || this.code != null && this.code.equals(that.code))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// objectID 7 and code "A" hash the string "7A", and null parts are appended as "null".
		return (new StringBuilder()).append(objectID).append(code).toString().hashCode();
	}
}
