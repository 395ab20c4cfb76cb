package satis.clientfe.virtualstorage;

/**
 * A user and the group it belongs to. Its identity is the user name alone, so the store holds one
 * entry per user.
 */
public class UserGroup implements Comparable<UserGroup> {

	String user;

	String group;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * Orders by user name.
	 */
	public int compareTo(UserGroup object) {
		if (object == null)
			return -1;
		return user.compareTo(object.getUser());
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof UserGroup))
			return false;
		return compareTo((UserGroup) obj) == 0;
	}

	public int hashCode() {
		return user.hashCode();
	}
}
