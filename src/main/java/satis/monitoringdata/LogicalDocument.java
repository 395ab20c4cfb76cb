/*
 * Document stored for a logical node within a user group, keyed by logical ID, group name, name
 * and type through LogicalDocumentPK. The serialized document sits in a lazily fetched LOB next to
 * a description and creation and save times. Transient getters expose the parts of the key. The
 * links to the node and the group are lazy and never written by this entity.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;

/**
 * These are Hibernate's own named-query annotations. Both return whole entities, matched on key
 * fields through the pk path, and the second narrows the first by type.
 */
@Entity
@NamedQueries({
	@NamedQuery(name = "LogicalDocument.selectAllForIDAndGroup",
	query = "select n from LogicalDocument n where n.pk.logicalID=:logicalID and n.pk.groupName=:groupName"),
	@NamedQuery(name = "LogicalDocument.selectAllForIDAndGroupAndType",
	query = "select n from LogicalDocument n where n.pk.logicalID=:logicalID and n.pk.groupName=:groupName and n.pk.type=:type")
	})
public class LogicalDocument implements Serializable {

	@Id
	public LogicalDocumentPK getPk() {
		return pk;
	}

	public void setPk(LogicalDocumentPK pk) {
		this.pk = pk;
	}
	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}
	@Lob
	@Basic(fetch=FetchType.LAZY)	
	public Serializable getDocument() {
		return document;
	}

	public void setDocument(Serializable document) {
		this.document = document;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}

	LogicalDocumentPK pk;
	Serializable document;
	LogicalNodes refToLogical;
	GroupTable refToGroup;
	
	String descr;
	long createTime;
	long saveTime;

	// Lazy fetch reads the group only on first access, which needs an open session.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumns({@JoinColumn(name="groupName", insertable=false,updatable=false)})
	public GroupTable getRefToGroup() {
		return refToGroup;
	}

	public void setRefToGroup(GroupTable refToGroup) {
		this.refToGroup = refToGroup;
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumns({@JoinColumn(name="logicalID", insertable=false,updatable=false)})
	public LogicalNodes getRefToLogical() {
		return refToLogical;
	}
	// The transient getters only read the key and need pk to be non-null, which both constructors
	// ensure.
	@Transient
	public String getType() {
		return pk.getType();
	}
	@Transient
	public Long getLogicalID() {
		return pk.getLogicalID();
	}
	
	@Transient
	public String getName() {
		return pk.getName();
	}
	@Transient
	public String getGroupName() {
		return pk.getGroupName();
	}

	public void setRefToLogical(LogicalNodes refToLogical) {
		this.refToLogical = refToLogical;
	}

	// Builds the whole key at once, so the transient getters return these four values straight
	// away.
	public LogicalDocument(Long logicalID,String groupName,String name,String type) {
		super();
		this.pk = new LogicalDocumentPK(logicalID, groupName, name, type);
	}

	public LogicalDocument() {
		super();
		this.pk = new LogicalDocumentPK();
	}
}
