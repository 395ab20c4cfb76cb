/*
 * Composite key of an id and a setting name, embeddable as an entity identifier. Equality and
 * hashing use both parts, so one id can carry many named settings. The two-argument constructor
 * builds a complete key.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class SystemConfPK implements Serializable {

	private static final long serialVersionUID = -7428156188394121515L;

	Long id;
	String name;

	public SystemConfPK() {
	}

	public SystemConfPK(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// A subclass instance is never equal, because the classes must match exactly.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		SystemConfPK that = (SystemConfPK) obj;
		if (!(this.id == null && that.id == null || this.id != null && this.id.equals(that.id))){
			return false;
		}
		if (!(this.name == null && that.name == null || this.name != null && this.name.equals(that.name))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// For example, (0,"mail") hashes "0mail". A null id contributes "null" instead.
		return (new StringBuilder()).append(id).append(name).toString().hashCode();
	}
}
