/*
 * Persistent tree node. Each row gets a table-generated ID, points to an optional parent through
 * parentID and to an ObjectTable row through nodeID, and owns child nodes, roles and documents.
 * The scalar ID columns are the writable side, while the parent and objectTable associations reuse
 * the same columns read-only, so a node is moved or relinked by setting parentID or nodeID.
 * Deleting a node removes its children, roles and documents both through the session and through
 * the database foreign key.
 */
package satis.monitoringdata;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.OptimisticLockType;

/**
 * Dynamic update writes only changed columns, and DIRTY optimistic locking adds their old values
 * to the WHERE clause, so two sessions changing the same column cannot silently overwrite each
 * other. IDs come from the NODE_SEQUENCE_GENERATOR table starting at 100, with one counter update
 * per new node because allocationSize is 1. updateChildSeverity is a bulk update that skips the
 * persistence context, so nodes already loaded keep their old childSeverity until refreshed.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
@TableGenerator(name = "NODE_SEQUENCE", table = "NODE_SEQUENCE_GENERATOR", pkColumnName = "id", valueColumnName = "hi", pkColumnValue = "id", initialValue = 100, allocationSize = 1)
@NamedQueries({ @NamedQuery(name = "LogicalNodes.selectAllRoot", query = "select n from LogicalNodes n where n.parentID is NULL"),
				@NamedQuery(name = "LogicalNodes.selectAllRootForTree", query = "select n from LogicalNodes n where n.parentID is NULL and n.treeType=:treeType"), 
				@NamedQuery(name="LogicalNodes.selectAll", query="select n from LogicalNodes n", fetchSize=1000),
				@NamedQuery(name="LogicalNodes.updateChildSeverity", query="update LogicalNodes n set n.childSeverity=:severity where n.logicalID=:logicalID")
})
public class LogicalNodes implements java.io.Serializable {

	private static final long serialVersionUID = -7458818265762725732L;
	Long logicalID;
	Long nodeID;
	// Null marks a root node, and the selectAllRoot queries filter on exactly this value.
	Long parentID = null;

	// Inverse side of the parent association: membership is decided by each child's parentID
	// column, not by adding to this set.
	Set<LogicalNodes> logicalNodes;
	ObjectTable objectTable=null;
	LogicalNodes parent = null;
	Set<LogicalRoles> logicalRoles;
	public int getChildSeverity() {
		return childSeverity;
	}

	public void setChildSeverity(int childSeverity) {
		this.childSeverity = childSeverity;
	}

	// Written in bulk by the updateChildSeverity query as well as through the setter.
	int childSeverity;
	
	
	int treeType;
	int relationType;
	int parentRole;
	int childRole;
	long creationTime;
	
	
	// childSeverity starts at -1 until set. creationTime is read from the clock whenever an
	// instance is built, so a row loaded from the database has it replaced through
	// setCreationTime.
	public LogicalNodes(){
		objectTable = null;
		nodeID=null;
		childSeverity = -1;
		treeType = 0;
		relationType = MonitoringConstants.TreeConstants.DEFAULT_RELATION;
		parentRole = 0;
		childRole = 0;
		creationTime  = System.currentTimeMillis();
		
	}
	
	// Mapping annotations sit on the getters, so the provider reads and writes every column
	// through these accessors. The ID cannot change after insert.
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "NODE_SEQUENCE")
	@Column(name = "LogicalID", updatable = false)
	public Long getLogicalID() {
		return logicalID;
	}

	public void setLogicalID(Long logicalID) {
		this.logicalID = logicalID;
	}

	// Removing a node removes its children through the session, and OnDelete adds ON DELETE
	// CASCADE to the foreign key, so the whole subtree goes with its root.
	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "parent")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<LogicalNodes> getLogicalNodes() {
		return logicalNodes;
	}

	public void setLogicalNodes(Set<LogicalNodes> logicalNodes) {
		this.logicalNodes = logicalNodes;
	}

	// Role rows of this node are deleted with it in the same two ways.
	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "logicalNode")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<LogicalRoles> getLogicalRoles() {
		return logicalRoles;
	}

	public void setLogicalRoles(Set<LogicalRoles> logicalRoles) {
		this.logicalRoles = logicalRoles;
	}

	@Column(name = "nodeID")
	public Long getNodeID() {
		return nodeID;
	}

	public void setNodeID(Long nodeID) {
		this.nodeID = nodeID;
	}

	// Shares the nodeID column read-only, so setting objectTable alone stores nothing; the link
	// changes only through setNodeID.
	@ManyToOne
	@JoinColumn(name = "nodeID", insertable = false, updatable = false)
	public ObjectTable getObjectTable() {
		return objectTable;
	}

	
	public void setObjectTable(ObjectTable objectTable) {
		this.objectTable = objectTable;
	}

	@Column(name = "parentID")
	public Long getParentID() {
		return parentID;
	}

	public void setParentID(Long parentID) {
		this.parentID = parentID;
	}

	// Read-only view of the parentID column: to move a node, change parentID, because setParent by
	// itself is not written.
	@ManyToOne
	@JoinColumn(name = "parentID", updatable = false, insertable = false)
	public LogicalNodes getParent() {
		return parent;
	}

	public void setParent(LogicalNodes parent) {
		this.parent = parent;
	}

	public int getChildRole()
	{
		return childRole;
	}
	
	public void setChildRole(int childRole)
	{
		this.childRole = childRole;
	}
	
	public int getParentRole()
	{
		return parentRole;
	}
	
	public void setParentRole(int parentRole)
	{
		this.parentRole = parentRole;
	}
	
	public int getRelationType()
	{
		return relationType;
	}
	
	public void setRelationType(int relationType)
	{
		this.relationType = relationType;
	}

	public int getTreeType()
	{
		return treeType;
	}
	
	public void setTreeType(int treeType)
	{
		this.treeType = treeType;
	}
	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	// Documents whose refToLogical points at this node are deleted along with it.
	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "refToLogical")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<LogicalDocument> getLogicalDocument() {
		return logicalDocument;
	}

	public void setLogicalDocument(Set<LogicalDocument> logicalDocument) {
		this.logicalDocument = logicalDocument;
	}

	Set<LogicalDocument> logicalDocument;
	
}
