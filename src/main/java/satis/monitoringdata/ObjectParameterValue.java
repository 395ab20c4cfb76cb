/*
 * Name and value pair that belongs to one ObjectParameter, keyed by ObjectParameterValuePK. Its
 * three-column join matches objectID, groupcode and code to the parameter's columns of the same
 * names, all read-only, so the owning parameter follows from the row's stored key columns. Dynamic
 * update with DIRTY locking checks old values of changed columns only.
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
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
public class ObjectParameterValue implements Serializable {
	ObjectParameterValuePK pk;

	/**
	 * Leaves pk null. No generator is declared, so a key has to be set before persisting.
	 */
	public ObjectParameterValue() {

	}

	@Id
	public ObjectParameterValuePK getPk() {
		return pk;
	}

	public void setPk(ObjectParameterValuePK pk) {
		this.pk = pk;
	}

	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	ObjectParameter objectParameter;

	/**
	 * Setting this association writes nothing; the parameter is found from the three stored
	 * columns.
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "objectID", referencedColumnName = "objectID", insertable = false, updatable = false),
			@JoinColumn(name = "groupcode", referencedColumnName = "groupcode", insertable = false, updatable = false),
			@JoinColumn(name = "code", referencedColumnName = "code", insertable = false, updatable = false) })
	public ObjectParameter getObjectParameter() {
		return objectParameter;
	}

	public void setObjectParameter(ObjectParameter objectParameter) {
		this.objectParameter = objectParameter;
	}
}
