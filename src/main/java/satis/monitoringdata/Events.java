/*
 * Persists an event under an embedded EventsPK of id and timeDown. getId and getTimeDown delegate
 * to that key, while node, parameter, location, times, status and texts are ordinary columns.
 * Because timeDown is part of the key, the same id can appear in more than one row with different
 * timeDown values. Hibernate writes only changed columns and checks optimistic locking against
 * dirty fields.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.OptimisticLockType;

/**
 * The event log. An event is still open while its timeDown is 0.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
public class Events implements Serializable {

	private static final long serialVersionUID = -6166390541546466455L;

	EventsPK pk;
	Long nodeID;
	Long paramID;
	Long location;
	/**
	 * timeUp is a Long and may be null, whereas time is a primitive that reads 0 until set.
	 */
	Long timeUp;
	int status;
	int severity;
	int isAlarm;
	/**
	 * This is an Integer, so it may be null, unlike status, which defaults to 0.
	 */
	Integer paramstatus;
	String category;
	String message;
	String sender;
	String fromIP;
	long time;

	/**
	 * The key is created here so that setId and setTimeDown work on a new Events before any setPk;
	 * with a null pk they would throw NullPointerException.
	 */
	public Events() {
		pk = new EventsPK();
	}

	@Id
	public EventsPK getPk() {
		return pk;
	}

	public void setPk(EventsPK pk) {
		this.pk = pk;
	}

	@Transient
	public Long getId() {
		return pk.getId();
	}

	public void setId(Long id) {
		pk.setId(id);
	}

	@Transient
	public Long getTimeDown() {
		return pk.getTimeDown();
	}

	public void setTimeDown(Long timeDown) {
		pk.setTimeDown(timeDown);
	}

	public Long getNodeID() {
		return nodeID;
	}

	public void setNodeID(Long nodeID) {
		this.nodeID = nodeID;
	}

	public Long getParamID() {
		return paramID;
	}

	public void setParamID(Long paramID) {
		this.paramID = paramID;
	}

	public Long getLocation() {
		return location;
	}

	public void setLocation(Long location) {
		this.location = location;
	}

	public Long getTimeUp() {
		return timeUp;
	}

	public void setTimeUp(Long timeUp) {
		this.timeUp = timeUp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public int getIsAlarm() {
		return isAlarm;
	}

	public void setIsAlarm(int isAlarm) {
		this.isAlarm = isAlarm;
	}

	public Integer getParamstatus() {
		return paramstatus;
	}

	public void setParamstatus(Integer paramstatus) {
		this.paramstatus = paramstatus;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getFromIP() {
		return fromIP;
	}

	public void setFromIP(String fromIP) {
		this.fromIP = fromIP;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
