/*
 * Hibernate entity for one change of an object's state, storing the new and previous state and
 * keyed by (object id, time) through StatesHistoryPK. selectInterval returns one object's changes
 * whose time lies in an inclusive range, ordered by time.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;

/**
 * Содержит историю изменения состояния объекта.
 */

@Entity
@NamedQueries(@NamedQuery(name="StatesHistory.selectInterval",
		query="select p from StatesHistory p where p.pk.id=:objectID and p.pk.time>=:startTime and p.pk.time<=:endTime order by p.pk.time",
		fetchSize=1000,readOnly=true
))
public class StatesHistory implements Serializable {
	int state;
	/**
	 * Stored with each change, so one row shows a whole transition without looking up the earlier
	 * row.
	 */
	int previousState;
	StatesHistoryPK pk;

	/**
	 * Both constructors create the key, so the delegating id and time accessors below can use pk
	 * without a null check.
	 */
	public StatesHistory() {
		pk = new StatesHistoryPK();
	}

	public StatesHistory(Long id, long time) {
		pk = new StatesHistoryPK(id, time);
	}

	@Transient
	public Long getId() {
		return pk.getId();
	}

	public void setId(Long id) {
		pk.setId(id);
	}

	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	@Transient
	public long getTime() {
		return pk.getTime();
	}
	public void setTime(long time) {
		pk.setTime(time);
	}
	@Id
	public StatesHistoryPK getPk() {
		return pk;
	}
	public void setPk(StatesHistoryPK pk) {
		this.pk = pk;
	}
	public int getPreviousState() {
		return previousState;
	}

	public void setPreviousState(int previousState) {
		this.previousState = previousState;
	}
	
}
