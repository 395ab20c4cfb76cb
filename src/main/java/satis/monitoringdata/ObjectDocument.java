/*
 * Stores one serialized document per object, name and type, keyed by ObjectDocumentPK. Each
 * document carries a description and create and save times, which this class never fills in
 * itself. The document is a lazily fetched LOB, and refToObject is a lazy read-only view of the
 * owning object through the key's objectID column. Named queries list an object's documents,
 * either all of them or only those of one type.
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
				@NamedQuery(name = "ObjectDocument.selectAllForID", query = "select n from ObjectDocument n where n.pk.objectID=:objectID"),
				@NamedQuery(name = "ObjectDocument.selectAllForIDAndType", query = "select n from ObjectDocument n where n.pk.objectID=:objectID and n.pk.type=:type")
		})
public class ObjectDocument implements Serializable {
	ObjectDocumentPK pk;
	Serializable document;

	ObjectTable refToObject;

	// Starts with a key from ObjectDocumentPK's no-argument constructor; when loading, the
	// provider replaces it through setPk.
	public ObjectDocument() {
		pk = new ObjectDocumentPK();
	}

	public ObjectDocument(Long objectID, String name, String type) {
		pk = new ObjectDocumentPK(objectID, name, type);
	}
	// These are read through the key and transient, so the columns are not mapped twice, and there
	// are no setters for them here.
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

	String descr;

	@Id
	public ObjectDocumentPK getPk() {
		return pk;
	}

	public void setPk(ObjectDocumentPK pk) {
		this.pk = pk;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	// Any Serializable value is stored as a LOB and, where the provider supports lazy basic
	// properties, loaded only when first read.
	@Lob
	@Basic(fetch=FetchType.LAZY)
	public Serializable getDocument() {
		return document;
	}

	public void setDocument(Serializable document) {
		this.document = document;
	}

	// Plain long columns that default to 0 until callers set them.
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

	// The join column is the key's objectID, so setting refToObject does not move the document to
	// another object.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "objectID", insertable = false, updatable = false)
	public ObjectTable getRefToObject() {
		return refToObject;
	}

	public void setRefToObject(ObjectTable refToObject) {
		this.refToObject = refToObject;
	}

	

}
