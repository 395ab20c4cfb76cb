/*
 * Records that a group has a role on an object, keyed by the group name and object ID pair in
 * ObjectRolesPK. The getters read through to the key, while object and group load from the same
 * columns read-only. The one named query lists all rows with a fetch size of 1000.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;
import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
@NamedQueries({ 
	@NamedQuery(name="ObjectRoles.selectAll", query="select l from ObjectRoles l", fetchSize=1000) 
	 })
public class ObjectRoles implements Serializable {

	ObjectRolesPK pk;
	
	// The key exists from construction, so the group and object setters can fill it in.
	public ObjectRoles() {
		pk = new ObjectRolesPK();
	}

	public ObjectRoles(String groupName, Long objectID) {
		pk = new ObjectRolesPK(groupName, objectID);
	}


	// Transient because the key already maps this column.
	@Transient
	public String getGroupName() {
		return pk.getGroupName();
	}

	// Writes the key field directly, while setObjectID goes through the key's setter; both change
	// the key object this entity holds.
	public void setGroupName(String groupName) {
		pk.groupName = groupName;
	}

	@Transient
	public Long getObjectID() {
		return pk.getObjectID();
	}

	public void setObjectID(Long objectID) {
		pk.setObjectID(objectID);
	}
	
	// The object loads lazily. group, with no fetch type given, loads eagerly by the JPA default
	// for ManyToOne.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "objectID", insertable = false, updatable = false)
	public ObjectTable getObject() {
		return object;
	}

	public void setObject(ObjectTable object) {
		this.object = object;
	}

	@Id
	public ObjectRolesPK getPk() {
		return pk;
	}

	public void setPk(ObjectRolesPK pk) {
		this.pk = pk;
	}

	ObjectTable object;

	// Read-only on the key's groupName column.
	@ManyToOne
	@JoinColumn(name = "groupName", insertable = false, updatable = false)
	public GroupTable getGroup() {
		return group;
	}

	public void setGroup(GroupTable group) {
		this.group = group;
	}

	GroupTable group;
}
