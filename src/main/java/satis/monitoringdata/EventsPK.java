/*
 * Composite key of an event ID and its down time, embedded by an event entity. Equality compares
 * both Long fields, with null equal to null. The hash agrees with equals by hashing the two values
 * joined as text.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class EventsPK implements Serializable{
	
	public Long getTimeDown() {
		return timeDown;
	}
	public void setTimeDown(Long timeDown) {
		this.timeDown = timeDown;
	}
	Long timeDown;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	Long id;
	public boolean equals(Object obj) {
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		EventsPK that = (EventsPK) obj;
		if (!(this.id == null && that.id == null || this.id != null && this.id.equals(that.id))){
			return false;
		}
		if (!(this.timeDown == null && that.timeDown == null || this.timeDown != null && this.timeDown.equals(that.timeDown))){
			return false;
		}
		return true;
	}
	public int hashCode() {
		// For id 7 and timeDown 1000 this hashes the string "71000".
		return (new StringBuilder()).append(id).append(timeDown).toString().hashCode();
	}

}
