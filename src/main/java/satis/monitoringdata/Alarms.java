/*
 * Persists the current alarm row under an embedded AlarmsPK of node, parameter and status. The
 * nodeID, paramID and status accessors read and write through that key instead of owning columns.
 * Hibernate writes only changed columns and checks optimistic locking against dirty fields. clone
 * gives a copy that owns its key, so a copy can be edited without changing the original.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.OptimisticLockType;

/**
 * The current alarm of a node, one row per node, parameter (-1 for none) and status. id is the
 * id of the event that last raised or changed it.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate = true, optimisticLock = OptimisticLockType.DIRTY)
public class Alarms implements Serializable, Cloneable {

	private static final long serialVersionUID = 2893476265413907621L;

	AlarmsPK pk;
	Long id;
	int severity;
	String category;
	String message;
	String sender;
	String fromIP;
	long time;
	Long location;
	int isAlarm;
	Integer paramStatus;
	long lastUpdated;
	Long timeUp;
	Long timeDown;

	/**
	 * The key is created here so that setNodeID, setParamID and setStatus work on a fresh Alarms
	 * before any setPk; with a null pk they would throw NullPointerException.
	 */
	public Alarms() {
		pk = new AlarmsPK();
	}

	@Id
	public AlarmsPK getPk() {
		return pk;
	}

	public void setPk(AlarmsPK pk) {
		this.pk = pk;
	}

	@Transient
	public Long getNodeID() {
		return pk.getNodeID();
	}

	public void setNodeID(Long nodeID) {
		pk.setNodeID(nodeID);
	}

	@Transient
	public Long getParamID() {
		return pk.getParamID();
	}

	public void setParamID(Long paramID) {
		pk.setParamID(paramID);
	}

	@Transient
	public int getStatus() {
		return pk.getStatus();
	}

	public void setStatus(int status) {
		pk.setStatus(status);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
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

	public Long getLocation() {
		return location;
	}

	public void setLocation(Long location) {
		this.location = location;
	}

	public int getIsAlarm() {
		return isAlarm;
	}

	public void setIsAlarm(int isAlarm) {
		this.isAlarm = isAlarm;
	}

	public Integer getParamStatus() {
		return paramStatus;
	}

	public void setParamStatus(Integer paramStatus) {
		this.paramStatus = paramStatus;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Long getTimeUp() {
		return timeUp;
	}

	public void setTimeUp(Long timeUp) {
		this.timeUp = timeUp;
	}

	public Long getTimeDown() {
		return timeDown;
	}

	public void setTimeDown(Long timeDown) {
		this.timeDown = timeDown;
	}

	/**
	 * Copies the alarm together with its key, so changing the copy never touches the original.
	 */
	@Override
	public Object clone() {
		try {
			// super.clone is shallow, so without the new key below the copy and the original would
			// share one AlarmsPK, and setStatus on either would change both.
			Alarms copy = (Alarms) super.clone();
			// A null pk, left by setPk(null), stays null in the copy.
			if (pk != null)
				copy.pk = new AlarmsPK(pk.getStatus(), pk.getParamID(), pk.getNodeID());
			return copy;
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable; the error keeps clone
			// free of a checked exception.
			throw new InternalError(e.toString());
		}
	}
}
