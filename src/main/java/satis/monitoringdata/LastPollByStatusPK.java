package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * Key of the last polled value of a parameter per status. Also used as a map key.
 */
@Embeddable
public class LastPollByStatusPK implements Serializable {

	private static final long serialVersionUID = 7451512382584496959L;

	Long id;
	int status;

	public LastPollByStatusPK() {
	}

	public LastPollByStatusPK(Long id, int status) {
		this.id = id;
		this.status = status;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		LastPollByStatusPK that = (LastPollByStatusPK) obj;
		if (!(this.id == null && that.id == null || this.id != null && this.id.equals(that.id))){
			return false;
		}
		if (!(this.status == that.status)){
			return false;
		}
		return true;
	}

	public int hashCode() {
		return (new StringBuilder()).append(id).append(status).toString().hashCode();
	}
}
