/*
 * One SMS entry of a user group, keyed by GroupSmsPK and turned on or off with an active flag.
 */
package satis.monitoringdata;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Entity
public class GroupSms {
	public boolean isActive() {
		return isActive;
	}
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	@Id
	public GroupSmsPK getPk() {
		return pk;
	}
	public void setPk(GroupSmsPK pk) {
		this.pk = pk;
	}
	/**
	 * insertable and updatable are false, so setGroup never changes the stored groupName column.
	 */
	@ManyToOne()
	@JoinColumns({@JoinColumn(name="groupName", insertable=false,updatable=false)})
	public GroupTable getGroup() {
		return group;
	}
	public void setGroup(GroupTable group) {
		this.group = group;
	}

	boolean isActive;
	GroupSmsPK pk;
	GroupTable group;

}
