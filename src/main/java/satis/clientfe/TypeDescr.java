package satis.clientfe;

import java.io.Serializable;

/**
 * Description of an object type, as read from the Types table by TreeTypes.
 */
public class TypeDescr implements Serializable {

	String name;
	String descr;
	int type;
	int idGroup;
	int isGroup;

	public TypeDescr(String name, String descr, int type) {
		this.name = name;
		this.descr = descr;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getIdGroup() {
		return idGroup;
	}

	public void setIdGroup(int idGroup) {
		this.idGroup = idGroup;
	}

	public int getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(int isGroup) {
		this.isGroup = isGroup;
	}
}
