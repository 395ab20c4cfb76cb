package satis.treecontrol;

import java.io.Serializable;

/**
 * класс для хранения данных по логическому объекту
 * 
 * 
 */
public class LogicalObject implements Serializable, Comparable<LogicalObject> {
	/** логический ид узла */
	Long logicalID;

	/** группа узла */
	String group;

	/** тип дерева */
	int treeType;

	/** возвращает группу */
	public String getGroup() {
		return group;
	}

	/** устанавливаем группу */
	public void setGroup(String group) {
		this.group = group;
	}

	/** возвращает логический ИД узла */
	public Long getLogicalID() {
		return logicalID;
	}

	/** устанавливает логический ИД узла */
	public void setLogicalID(Long logicalID) {
		this.logicalID = logicalID;
	}

	/**
	 * сравнение логических объектов
	 * 
	 * @param first
	 *            первый объект
	 * @param second
	 *            второй объект
	 * 
	 * @return результат сравнения
	 * */
	public int compare(LogicalObject first, LogicalObject second) {
		if (first == null && second == null)
			return 0;

		if (first == null && second != null)
			return -1;

		if (first != null && second == null)
			return 1;

		// Orders by group, then logicalID; treeType is ignored, so TreeSet.add keeps the existing
		// element when only treeType differs. A null group or ID throws NullPointerException.
		int result = first.getGroup().compareTo(second.getGroup());
		if (result != 0) {
			return result;
		}

		result = first.getLogicalID().compareTo(second.getLogicalID());

		return result;
	}// end compare

	/** сравнение на равенство объектов */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (obj instanceof LogicalObject == false)
			return false;

		LogicalObject logical = (LogicalObject) obj;
		if (logicalID.equals(logical.getLogicalID()) == true && group.equals(logical.getGroup())){
			return true;
		}

		return false;
	}

	public int compareTo(LogicalObject object) {
		return compare(this, object);
	}
	
	public int hashCode(){
		// Built from the same two fields as equals, e.g. group "g" and ID 12 hash the string
		// "g12", so equal objects get equal hashes.
		return new StringBuilder(String.valueOf(group)).append(logicalID).toString().hashCode();
	}

	public int getTreeType() {
		return treeType;
	}

	public void setTreeType(int treeType) {
		this.treeType = treeType;
	}
}
