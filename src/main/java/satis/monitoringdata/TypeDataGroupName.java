/*
 * Entity holding one language's name for a parameter group of a type, keyed by type id, group code
 * and language. Updates write only the changed columns, and those dirty columns are used for
 * optimistic locking. The group association reads the key's columns but never writes them.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.OptimisticLockType;

/**
 * Name of a type's parameter group in one language.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
public class TypeDataGroupName implements Serializable {

	private static final long serialVersionUID = -3350164283520179466L;

	/**
	 * The key's typeID and code double as the join columns to the owning group.
	 */
	TypeDataGroupNamePK pk;
	String name;
	TypeDataGroup dataGroup;

	@Id
	public TypeDataGroupNamePK getPk() {
		return pk;
	}

	public void setPk(TypeDataGroupNamePK pk) {
		this.pk = pk;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Read-only join over the key's typeID and code.
	 */
	@ManyToOne
	@JoinColumns({
		// Both columns must line up with TypeDataGroup's typeID and code. If either misses, the
		// join finds no group.
		@JoinColumn(name = "typeID", referencedColumnName = "typeID", insertable = false, updatable = false),
		@JoinColumn(name = "code", referencedColumnName = "code", insertable = false, updatable = false) })
	public TypeDataGroup getDataGroup() {
		return dataGroup;
	}

	/**
	 * Changes only the reference held in memory. The stored link follows pk, so changing the key
	 * is the way to move a name to another group.
	 */
	public void setDataGroup(TypeDataGroup dataGroup) {
		this.dataGroup = dataGroup;
	}
}
