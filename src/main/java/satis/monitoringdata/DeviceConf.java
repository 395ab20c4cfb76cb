/*
 * Configuration entry for a device, keyed by device ID and name through DeviceConfPK and holding a
 * type and a value. Both constructors create the key up front, so the transient ID and name
 * accessors that delegate to it work on a fresh instance. The device itself is a lazily loaded,
 * read-only link on the id column.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate =true,optimisticLock = OptimisticLockType.DIRTY)
public class DeviceConf implements Serializable {
	private static final long serialVersionUID = 5055768156974089246L;
	public DeviceConf() {
		super();
		pk = new DeviceConfPK();

	}
	public DeviceConf(Long id,String name) {
		super();
		pk = new DeviceConfPK(id, name);

	}

	@Id
	public DeviceConfPK getPk() {
		return pk;
	}
	public void setPk(DeviceConfPK pk) {
		this.pk = pk;
	}
	/**
	 * Marked transient so the ID is mapped only once, inside the embedded key, and not a second
	 * time as its own column.
	 */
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
	String value;
	String type;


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
	
	/**
	 * Lazy fetch loads the ObjectTable on first access, which needs an open session. insertable
	 * and updatable are false, so setObject never changes the stored id.
	 */
	@ManyToOne(fetch=FetchType.LAZY) 
	@JoinColumns({
		@JoinColumn(name = "id", updatable = false, insertable = false)
			})
	public ObjectTable getObject() {
		return object;
	}
	public void setObject(ObjectTable object) {
		this.object = object;
	}

	DeviceConfPK pk;
	ObjectTable object;

}
