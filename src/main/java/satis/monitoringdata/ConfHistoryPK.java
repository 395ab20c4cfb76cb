/*
 * Composite key embedded in configuration history rows. Value equality over objectID, name, type
 * and time lets Hibernate match rows and lets keys work in hash collections; hashCode uses the
 * same four parts, so equal keys always hash alike.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * Key of a configuration history row: object, parameter name, change type and time.
 */
@Embeddable
public class ConfHistoryPK implements Serializable {

	private static final long serialVersionUID = -6979350473512665369L;

	Long objectID;
	String name;
	int type;
	long time;

	public ConfHistoryPK() {
	}

	public Long getObjectID() {
		return objectID;
	}

	public void setObjectID(Long objectID) {
		this.objectID = objectID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// This compares exact classes instead of using instanceof, so an instance of a subclass
		// never equals a ConfHistoryPK.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		ConfHistoryPK that = (ConfHistoryPK) obj;
		if (!(this.objectID == null && that.objectID == null || this.objectID != null && this.objectID.equals(that.objectID))){
			return false;
		}
		if (!(this.name == null && that.name == null || this.name != null && this.name.equals(that.name))){
			return false;
		}
		if (!(this.type == that.type)){
			return false;
		}
		if (!(this.time == that.time)){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// Hashes the concatenated text of the parts, with nulls appended as "null"; for example
		// objectID 5, name "x", type 1 and time 2 hash the string "5x12".
		return (new StringBuilder()).append(objectID).append(name).append(type).append(time).toString().hashCode();
	}
}
