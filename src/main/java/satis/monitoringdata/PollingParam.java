/*
 * Entity for one polled parameter of a parent node, storing its last polled value, time, status,
 * severity and state. Named queries find parameters by parent id and name, by parent id alone, or
 * through LogicalNodes by logical id. The logical lookup can be limited to rows with isDefault
 * equal to 1. The parentID column is written through the plain field, while objectTable is a
 * read-only association over the same column. Deleting a parameter removes its PollConf rows.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.OptimisticLockType;

/**
 * A polled parameter of an object (parentID), with its last polled value and state. Ids come from
 * the same NODE_SEQUENCE as ObjectTable.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
@NamedQueries({
	// Callers bind objectID and paramName for the first query and nodeID for the second. The two
	// logical queries take logicalID and join LogicalNodes, which maps a logical id to member node
	// ids. They return the parameters of every member node.
	@NamedQuery(name = "PollingParam.findParamByObjectIDAndType",
		query = "select p from PollingParam p where p.parentID=:objectID and p.name=:paramName"),
	@NamedQuery(name = "PollingParam.selectPollingParamForObject",
		query = "select p from PollingParam p where p.parentID=:nodeID"),
	@NamedQuery(name = "PollingParam.selectPollingParamForLogical",
		query = "select p from PollingParam p, LogicalNodes l where l.logicalID=:logicalID and p.parentID=l.nodeID"),
	@NamedQuery(name = "PollingParam.selectDefaultPollingParamForLogical",
		query = "select p from PollingParam p, LogicalNodes l where l.logicalID=:logicalID and p.parentID=l.nodeID and p.isDefault=1")
})
public class PollingParam implements Serializable {

	private static final long serialVersionUID = 4702861955315206724L;

	Long nodeID;
	// Holds the parent node id that every named query filters or joins on.
	Long parentID;
	String name;
	String alias;
	String caption;
	int type;
	String dimension;
	// The last polled value is kept as a String whatever the parameter's type.
	String lastPoll;
	long time;
	int status;
	int severity;
	int state;
	int active;
	// An int flag; the default-parameter query selects only rows where it equals 1.
	int isDefault;
	int position;
	ObjectTable objectTable;
	// Inverse side of the link, owned by PollConf's pollParam. Adding to this set alone stores no
	// relationship.
	Set<PollConf> pollConf;

	// Ids are generated through the table generator named NODE_SEQUENCE. The column is not
	// updatable, so changing nodeID after insert is not written back.
	@Id @GeneratedValue(strategy=GenerationType.TABLE, generator="NODE_SEQUENCE")
	@Column(name="nodeID",updatable=false)
	public Long getNodeID() {
		return nodeID;
	}

	public void setNodeID(Long nodeID) {
		this.nodeID = nodeID;
	}

	public Long getParentID() {
		return parentID;
	}

	public void setParentID(Long parentID) {
		this.parentID = parentID;
	}

	/**
	 * Read-only view of parentID; set parentID to move the parameter.
	 */
	@ManyToOne
	@JoinColumn(name = "parentID", insertable = false, updatable = false)
	public ObjectTable getObjectTable() {
		return objectTable;
	}

	public void setObjectTable(ObjectTable objectTable) {
		this.objectTable = objectTable;
	}

	// REMOVE cascades deletion to each PollConf in this set. OnDelete also asks the generated
	// schema to cascade the delete in the database.
	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "pollParam")
	@OnDelete(action = OnDeleteAction.CASCADE)
	public Set<PollConf> getPollConf() {
		return pollConf;
	}

	public void setPollConf(Set<PollConf> pollConf) {
		this.pollConf = pollConf;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getLastPoll() {
		return lastPoll;
	}

	public void setLastPoll(String lastPoll) {
		this.lastPoll = lastPoll;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
