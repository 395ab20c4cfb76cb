/*
 * A persisted user account keyed by user name, with its group, password, alias and role;
 * UserTable.selectAll reads every row. The groupName column is written through groupName, and
 * groupTable maps the same column read-only. With dynamicUpdate, Hibernate updates only changed
 * columns. With optimisticLock DIRTY, those columns' old values go into the update's where clause
 * in place of a version column.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
@NamedQueries({
	@NamedQuery(name = "UserTable.selectAll", query = "select u from UserTable u")
})
public class UserTable implements Serializable {

	private static final long serialVersionUID = -2215478950148377120L;

	String userName;
	String groupName;
	String password;
	String alias;
	String role;
	GroupTable groupTable;

	// Placing @Id on the getter gives property access, so the persistence provider reads and
	// writes every mapped field through these getters and setters.
	@Id
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Read-only view of groupName; set groupName to move the user.
	 */
	@ManyToOne
	@JoinColumn(name = "groupName", insertable = false, updatable = false)
	public GroupTable getGroupTable() {
		return groupTable;
	}

	public void setGroupTable(GroupTable groupTable) {
		this.groupTable = groupTable;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
