/*
 * Persistent configuration entry: a string type, value and dimension stored under a composite key
 * of numeric id and name. The id and name accessors read and write through the key object, so that
 * object must exist before they are used; both constructors create one. The lazily loaded object
 * association reuses the key's id column and never writes it. Named queries pick rows by fixed key
 * name and by value to reach the related object or logical node.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
@javax.persistence.NamedQueries ({
// Rows named 'said' and 'bandid' hold the id they match in value, so a lookup returns the object
// of every row whose value equals the parameter; the last query joins LogicalNodes on the same id
// and keeps only treeType 3.
@javax.persistence.NamedQuery(name = "SystemConf.findBandForAnalizator",query = "select s.object from SystemConf s where s.pk.name='said' and s.value=:analizatorID"),
@javax.persistence.NamedQuery(name = "SystemConf.findCarrierForBand",query = "select s.object from SystemConf s where s.pk.name='bandid' and s.value=:bandID"),
@javax.persistence.NamedQuery(name = "SystemConf.findCarrierForBandNew",query = "select l from LogicalNodes l,SystemConf s where s.pk.name='bandid' and s.value=:bandID and l.nodeID=s.pk.id and l.treeType=3")
})

public class SystemConf implements Serializable{

	private static final long serialVersionUID = -7738393323303577896L;

	String type;

	String value;


	SystemConfPK pk;

	ObjectTable object;

	String dimension;

	// An empty key lets setId and setName run before any setPk call without a null reference.
	public SystemConf() {
		pk=new SystemConfPK();
	}

	public SystemConf(Long id, String name) {
		pk=new SystemConfPK(id, name);
	}


	// Not mapped on its own: the key supplies the column, and after setPk this reads the new key
	// object.
	@Transient
	public Long getId() {
		return pk.getId();
	}

	public void setId(Long id) {
		pk.setId(id);
	}

	@Transient
	public String getName() {
		return pk.getName();
	}

	public void setName(String name) {
		pk.setName(name);
	}

	// Shares the id column with the key; being read-only here, setting object never changes the
	// stored id, so change setId to move the row.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="id",insertable=false,updatable=false)
	public ObjectTable getObject() {
		return object;
	}

	public void setObject(ObjectTable object) {
		this.object = object;
	}


	@Id
	public SystemConfPK getPk() {
		return pk;
	}

	public void setPk(SystemConfPK pk) {
		this.pk = pk;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
}
