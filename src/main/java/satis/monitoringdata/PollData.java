/*
 * Hibernate entity for one polled sample: a string value and status keyed by (parameter id, time).
 * selectInterval returns one parameter's samples in an inclusive time range ordered by time.
 * selectIntervalByPollName does the same after finding the PollingParam by parent id and name.
 * getTimeInterval returns a single row holding the minimum and maximum sample time, both null when
 * the parameter has no samples.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;

@Entity
@NamedQueries({@NamedQuery(name="PollData.selectInterval",
		query="select p from PollData p where p.pk.id=:pollID and p.pk.time>=:startTime and p.pk.time<=:endTime order by p.pk.time",
		fetchSize=1000,readOnly=true
),@NamedQuery(name="PollData.selectIntervalByPollName",
		query="select p from PollData p,PollingParam param where param.parentID=:parentID"+
				" and param.name=:paramName and p.pk.id=param.nodeID"+ 
				" and p.pk.time>=:startTime and p.pk.time<=:endTime order by p.pk.time",
		fetchSize=1000,readOnly=true
),
@NamedQuery(name="PollData.getTimeInterval",
		query="select min(p.pk.time),max(p.pk.time) from PollData p where p.pk.id=:pollID",
		readOnly=true
)})
public class PollData implements Serializable {
	private static final long serialVersionUID = -2078381612699551155L;
	String value;
	int status;
	// Created in each constructor, so the delegating id and time accessors can use it directly.
	PollDataPK pk;

	public PollData() {
		pk = new PollDataPK();
	}

	public PollData(Long id, long time) {
		pk = new PollDataPK(id, time);
	}

	// @Transient because id and time are already mapped through the embedded key. These methods
	// read and write pk in place.
	@Transient
	public Long getId() {
		return pk.getId();
	}

	public void setId(Long id) {
		pk.setId(id);
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	@Transient
	public long getTime() {
		return pk.getTime();
	}
	public void setTime(long time) {
		pk.setTime(time);
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	@Id
	public PollDataPK getPk() {
		return pk;
	}
	public void setPk(PollDataPK pk) {
		this.pk = pk;
	}
}
