/*
 * Persistent name and value pair that belongs to one type parameter. It reaches that parameter by
 * matching three columns, typeID, groupcode and code, against the same-named columns of
 * TypeParameter, so a value can only point at a parameter whose whole triple matches.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate=true,optimisticLock=OptimisticLockType.DIRTY)
public class TypeParameterValue implements Serializable {

	TypeParameterValuePK pk;

	String name;

	String value;

	TypeParameter objectParameter;

	@Id
	public TypeParameterValuePK getPk() {
		return pk;
	}

	public void setPk(TypeParameterValuePK key) {
		pk = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Read-only join: all three columns must be written through other mapped properties, and a
	 * mismatch in any one of them leaves this null.
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "typeID", referencedColumnName = "typeID", updatable = false, insertable = false),
			@JoinColumn(name = "groupcode", referencedColumnName = "groupcode", updatable = false, insertable = false),
			@JoinColumn(name = "code", referencedColumnName = "code", updatable = false, insertable = false) })
	public TypeParameter getObjectParameter() {
		return objectParameter;
	}

	public void setObjectParameter(TypeParameter objectParameter) {
		this.objectParameter = objectParameter;
	}

}
