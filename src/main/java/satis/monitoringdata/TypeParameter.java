/*
 * Persistent parameter inside a data group. It finds its group through the typeID and groupcode
 * columns matched to the group's typeID and code. Its values form an inverse collection owned by
 * TypeParameterValue.objectParameter, and they are deleted together with the parameter, both in
 * Hibernate and by the database cascade.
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
import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate=true,optimisticLock=OptimisticLockType.DIRTY)
public class TypeParameter implements Serializable {

	TypeParameterPK pk;

	String type;

	TypeDataGroup group;

	Set<TypeParameterValue> values;

	@Id
	public TypeParameterPK getPk() {
		return pk;
	}

	public void setPk(TypeParameterPK key) {
		this.pk = key;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Both columns are read-only here, so they must be set through other mapped properties; this
	 * link only follows them.
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "typeID", referencedColumnName = "typeID", updatable = false, insertable = false),
			@JoinColumn(name = "groupcode", referencedColumnName = "code", updatable = false, insertable = false) })
	public TypeDataGroup getGroup() {
		return group;
	}

	public void setGroup(TypeDataGroup group) {
		this.group = group;
	}

	/**
	 * Adding to this set does not persist anything; set objectParameter on each value instead.
	 */
	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "objectParameter")
	@OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
	public Set<TypeParameterValue> getValues() {
		return values;
	}

	public void setValues(Set<TypeParameterValue> values) {
		this.values = values;
	}

}
