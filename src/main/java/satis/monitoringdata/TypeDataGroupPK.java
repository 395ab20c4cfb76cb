/*
 * Composite key of a type id and a group code, embeddable as an entity identifier. There is only a
 * no-argument constructor, so both parts are filled through the setters. typeID is a primitive,
 * defaulting to 0, compared with ==.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * Key of a parameter group of a type.
 */
@Embeddable
public class TypeDataGroupPK implements Serializable {

	private static final long serialVersionUID = -134270476340567460L;

	int typeID;
	String code;

	public TypeDataGroupPK() {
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

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			// A subclass instance never matches.
			return false;
		}
		TypeDataGroupPK that = (TypeDataGroupPK) obj;
		if (!(this.typeID == that.typeID)){
			return false;
		}
		if (!(this.code == null && that.code == null || this.code != null && this.code.equals(that.code))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// (1,"2a") and (12,"a") both hash "12a", but equals tells them apart.
		return (new StringBuilder()).append(typeID).append(code).toString().hashCode();
	}
}
