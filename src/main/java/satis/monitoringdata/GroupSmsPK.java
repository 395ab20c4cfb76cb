/*
 * Composite key made of a group name and an SMS target string, embeddable as an entity identifier.
 * Both fields drive equality and hashing, so two keys built from equal strings match in sets, maps
 * and persistence lookups. The two-argument constructor builds a complete key in one step.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class GroupSmsPK implements Serializable {

	private static final long serialVersionUID = -7560520761470992496L;

	String groupName;
	String sms;

	public GroupSmsPK() {
	}

	public GroupSmsPK(String groupName, String sms) {
		this.groupName = groupName;
		this.sms = sms;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// Requires exactly the same class, so a subclass instance never matches.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		GroupSmsPK that = (GroupSmsPK) obj;
		if (!(this.groupName == null && that.groupName == null || this.groupName != null && this.groupName.equals(that.groupName))){
			return false;
		}
		if (!(this.sms == null && that.sms == null || this.sms != null && this.sms.equals(that.sms))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// The parts are joined before hashing, so ("ab","c") and ("a","bc") get the same hash
		// while equals keeps them distinct.
		return (new StringBuilder()).append(groupName).append(sms).toString().hashCode();
	}
}
