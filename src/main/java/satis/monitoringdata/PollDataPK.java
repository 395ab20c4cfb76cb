/*
 * Composite key of an id and a long time value, so one id can own many rows told apart by time.
 * The time part is a primitive compared with ==. An unset key therefore has time 0 rather than
 * null.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class PollDataPK implements Serializable {

	private static final long serialVersionUID = 4745490215146729425L;

	Long id;
	long time;

	public PollDataPK() {
	}

	public PollDataPK(Long id, long time) {
		this.id = id;
		this.time = time;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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
		// Requires the exact same class.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		PollDataPK that = (PollDataPK) obj;
		if (!(this.id == null && that.id == null || this.id != null && this.id.equals(that.id))){
			return false;
		}
		if (!(this.time == that.time)){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// (7,10) and (71,0) both hash the text "710", though equals separates them.
		return (new StringBuilder()).append(id).append(time).toString().hashCode();
	}
}
