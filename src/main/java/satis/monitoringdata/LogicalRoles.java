/*
 * Per-group status entry for a logical node, keyed by the group name and logical ID pair held in
 * LogicalRolesPK. The group and ID accessors read and write through that key, and the logicalNode
 * and group associations load from the key's columns read-only. Named queries list all entries,
 * list those of root nodes, or bulk-set childStatus for one node and group.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;
import org.hibernate.annotations.OptimisticLockType;

/**
 * selectAllRoot joins to the node and keeps only entries whose node has a null parentID.
 * updateChildSeverity changes childStatus in the table directly, bypassing loaded instances.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
@NamedQueries({ @NamedQuery(name = "LogicalRoles.selectAllRoot", query = "select l from LogicalRoles l where l.logicalNode.parentID is NULL", fetchSize=1000), 
	@NamedQuery(name="LogicalRoles.selectAll", query="select l from LogicalRoles l", fetchSize=1000) ,
	@NamedQuery(name="LogicalRoles.updateChildSeverity", query="update LogicalRoles n set n.childStatus=:severity where n.pk.logicalID=:logicalID and n.pk.groupName=:group")
})
public class LogicalRoles implements Serializable {

	private static final long serialVersionUID = -4673543971302094092L;
	int childStatus;
	LogicalRolesPK pk;
	
	// A key object exists from construction, so setGroupName and setLogicalID can write into it
	// before any key is supplied.
	public LogicalRoles() {
		pk = new LogicalRolesPK();
	}

	public LogicalRoles(String groupName, Long logicalID) {
		pk = new LogicalRolesPK(groupName, logicalID);
	}

	public int getChildStatus() {
		return childStatus;
	}

	public void setChildStatus(int childStatus) {
		this.childStatus = childStatus;
	}

	// Transient because the value is already mapped through the embedded key. Marking it again
	// would map the column twice.
	@Transient
	public String getGroupName() {
		return pk.getGroupName();
	}

	// Writes the public field of the key directly, changing the key object this entity holds.
	public void setGroupName(String groupName) {
		pk.groupName = groupName;
	}

	@Transient
	public Long getLogicalID() {
		return pk.getLogicalID();
	}

	public void setLogicalID(Long logicalID) {
		pk.logicalID = logicalID;
	}

	// Loaded from the key's logicalID column. Setting this association does not change which node
	// the row belongs to.
	@ManyToOne
	@JoinColumn(name = "logicalID", insertable = false, updatable = false)
	public LogicalNodes getLogicalNode() {
		return logicalNode;
	}

	public void setLogicalNode(LogicalNodes logicalNode) {
		this.logicalNode = logicalNode;
	}

	@Id
	public LogicalRolesPK getPk() {
		return pk;
	}

	public void setPk(LogicalRolesPK pk) {
		this.pk = pk;
	}

	LogicalNodes logicalNode;

	// Same read-only pattern on the key's groupName column.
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
