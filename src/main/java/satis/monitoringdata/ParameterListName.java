/*
 * Entity holding one language's name for a parameter list, keyed by list id and language. Updates
 * write only the changed columns. Those dirty columns are also used for optimistic locking, per
 * the Hibernate entity settings.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.OptimisticLockType;

/**
 * Name of a parameter list in one language.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
public class ParameterListName implements Serializable {

	private static final long serialVersionUID = 8121655930370937468L;

	/**
	 * The key's id is also the column behind the list association, so this key decides which list
	 * the name belongs to.
	 */
	ParameterListNamePK pk;
	String name;
	ParametersList list;

	@Id
	public ParameterListNamePK getPk() {
		return pk;
	}

	public void setPk(ParameterListNamePK pk) {
		this.pk = pk;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Read-only view of the key's id column.
	 */
	@ManyToOne
	@JoinColumn(name = "id", updatable = false, insertable = false)
	public ParametersList getList() {
		return list;
	}

	/**
	 * Changes only the in-memory reference. The stored link follows pk.id, so moving the name to
	 * another list means changing the key.
	 */
	public void setList(ParametersList list) {
		this.list = list;
	}
}
