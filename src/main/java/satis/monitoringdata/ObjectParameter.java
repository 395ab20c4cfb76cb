/*
 * Parameter entity keyed by ObjectParameterPK with a type string, linked to its DataGroup and
 * owning its ObjectParameterValue rows. Dynamic update and DIRTY optimistic locking limit updates
 * to changed columns and check their old values.
 */
package satis.monitoringdata;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
public class ObjectParameter implements Serializable {

	/**
	 * No constructor creates a key, so setPk must be called before the entity is persisted.
	 */
	ObjectParameterPK pk;
	String type;

	@Id
	public ObjectParameterPK getPk() {
		return pk;
	}

	public void setPk(ObjectParameterPK pk) {
		this.pk = pk;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	DataGroup group;

	/**
	 * Joins on two columns, objectID to the group's objectID and groupcode to its code, both
	 * read-only, so the group is picked by this row's own stored column values.
	 */
	@ManyToOne
	@JoinColumns(value={@JoinColumn(name = "objectID", referencedColumnName="objectID", insertable = false, updatable = false),
		@JoinColumn(name="groupcode", referencedColumnName="code", insertable=false, updatable=false)})
	public DataGroup getGroup() {
		return group;
	}

	public void setGroup(DataGroup group) {
		this.group = group;
	}

	Set<ObjectParameterValue> values;

	/**
	 * Deleting a parameter deletes its values, through the session and through an ON DELETE
	 * CASCADE foreign key.
	 */
	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "objectParameter")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<ObjectParameterValue> getValues() {
		return values;
	}

	public void setValues(Set<ObjectParameterValue> values) {
		this.values = values;
	}

}
