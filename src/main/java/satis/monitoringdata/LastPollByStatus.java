/*
 * Records when a polling parameter was last polled, keyed by LastPollByStatusPK, with a read-only
 * link to the PollingParam row through the id column. Only changed columns are written and checked
 * on update, so two concurrent writers conflict only when both change the same column.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate =true,optimisticLock = OptimisticLockType.DIRTY)
public class LastPollByStatus implements Serializable {

	/**
	 * insertable and updatable are false, so setParam never changes the stored id.
	 */
	@ManyToOne
	@JoinColumns({@JoinColumn(name="id",insertable=false,updatable=false)})
	public PollingParam getParam() {
		return param;
	}

	public void setParam(PollingParam param) {
		this.param = param;
	}

	@Id
	public LastPollByStatusPK getPk() {
		return pk;
	}

	public void setPk(LastPollByStatusPK pk) {
		this.pk = pk;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	LastPollByStatusPK pk;
	public LastPollByStatus() {
		super();
	}
	long time;
	PollingParam param;
}
