/*
 * Stores one serialized document per object, group, name and type, keyed by ObjectDocumentGroupPK,
 * so each group can hold its own copy of a document for the same object. It also carries a
 * description and create and save times set by callers. The document is a lazily fetched LOB.
 * refToObject and refToGroup are lazy read-only views through the key's objectID and groupName
 * columns. Named queries list an object's documents for one group, either all of them or only
 * those of one type.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;

@Entity
@NamedQueries(
		{
				@NamedQuery(name = "ObjectDocumentGroup.selectAllForIDAndGroup", query = "select n from ObjectDocumentGroup n where n.pk.objectID=:objectID and n.pk.groupName=:groupName"),
				@NamedQuery(name = "ObjectDocumentGroup.selectAllForIDAndGroupAndType", query = "select n from ObjectDocumentGroup n where n.pk.objectID=:objectID and n.pk.groupName=:groupName and n.pk.type=:type")
		})
public class ObjectDocumentGroup implements Serializable {

	ObjectDocumentGroupPK pk;
	Serializable document;

	ObjectTable refToObject;

	// Read-only on the key's objectID column; the owning object changes only by changing the key.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "objectID", insertable = false, updatable = false)
	public ObjectTable getRefToObject() {
		return refToObject;
	}

	public void setRefToObject(ObjectTable refToObject) {
		this.refToObject = refToObject;
	}

	// The no-argument form is for the provider, which installs the loaded key through setPk.
	public ObjectDocumentGroup() {
		pk = new ObjectDocumentGroupPK();
	}

	public ObjectDocumentGroup(Long objectID, String groupName, String name, String type) {
		pk = new ObjectDocumentGroupPK(objectID, groupName, name, type);
	}

	// Transient read-throughs to the key, so each column is mapped once only, by the embedded key.
	@Transient
	public String getType() {
		return pk.getType();
	}

	@Transient
	public Long getObjectID() {
		return pk.getObjectID();
	}

	@Transient
	public String getName() {
		return pk.getName();
	}

	@Transient
	public String getGroupName() {
		return pk.getGroupName();
	}

	String descr;

	@Id
	public ObjectDocumentGroupPK getPk() {
		return pk;
	}

	public void setPk(ObjectDocumentGroupPK pk) {
		this.pk = pk;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}
	// Stored as a LOB and, where the provider supports lazy basic properties, fetched only on
	// first read.
	@Lob
	@Basic(fetch=FetchType.LAZY)
	public Serializable getDocument() {
		return document;
	}

	public void setDocument(Serializable document) {
		this.document = document;
	}

	// Plain long columns that default to 0; nothing in this class sets them.
	long createTime;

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

	long saveTime;
	GroupTable refToGroup;

	// Loaded lazily from the key's groupName column, so setRefToGroup alone writes nothing.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "groupName", insertable = false, updatable = false)
	public GroupTable getRefToGroup() {
		return refToGroup;
	}

	public void setRefToGroup(GroupTable refToGroup) {
		this.refToGroup = refToGroup;
	}

}
