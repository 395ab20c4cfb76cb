/*
 * Maps one localized group-name row. Its embedded key (objectID, code, lang) identifies the row,
 * and a many-to-one reaches the DataGroup whose own key is the same objectID and code.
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
 * Name of an object's parameter group in one language.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
public class DataGroupName implements Serializable {

	private static final long serialVersionUID = 5713960457322804164L;

	DataGroupNamePK pk;
	String name;
	DataGroup dataGroup;

	@Id
	public DataGroupNamePK getPk() {
		return pk;
	}

	public void setPk(DataGroupNamePK pk) {
		this.pk = pk;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Read-only join over the key's objectID and code.
	 */
	@ManyToOne
	@JoinColumns({
		// The columns are already written through pk, so the join is neither inserted nor updated.
		// setDataGroup therefore changes no stored column; to move a name to another group, change
		// pk.
		@JoinColumn(name = "objectID", referencedColumnName = "objectID", insertable = false, updatable = false),
		@JoinColumn(name = "code", referencedColumnName = "code", insertable = false, updatable = false) })
	public DataGroup getDataGroup() {
		return dataGroup;
	}

	public void setDataGroup(DataGroup dataGroup) {
		this.dataGroup = dataGroup;
	}
}
