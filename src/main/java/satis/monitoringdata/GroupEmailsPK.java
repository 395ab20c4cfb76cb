/*
 * Composite key made of a group name and an email address, embeddable as an entity identifier and
 * serializable. Keys built from equal strings are interchangeable in hashed collections and
 * persistence lookups, because equality and hashing both use both fields.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class GroupEmailsPK implements Serializable {

	private static final long serialVersionUID = 1993811253939045593L;

	String groupName;
	String email;

	public GroupEmailsPK() {
	}

	public GroupEmailsPK(String groupName, String email) {
		this.groupName = groupName;
		this.email = email;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// Only an instance of exactly this class can match, so a subclass instance is never equal
		// to this key.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		GroupEmailsPK that = (GroupEmailsPK) obj;
		if (!(this.groupName == null && that.groupName == null || this.groupName != null && this.groupName.equals(that.groupName))){
			return false;
		}
		if (!(this.email == null && that.email == null || this.email != null && this.email.equals(that.email))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// Hashes the two parts joined with no separator. ("ab","c") and ("a","bc") therefore share
		// a hash, but equals still tells them apart. A null part is appended as the text "null".
		return (new StringBuilder()).append(groupName).append(email).toString().hashCode();
	}
}
