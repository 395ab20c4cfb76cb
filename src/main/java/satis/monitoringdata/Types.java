/*
 * Persistent type description identified by an int, with a name, description, configuration table
 * name, device type and group flag. Objects point at a type in two different roles, and each role
 * has its own inverse collection, so one Types row can list objects that use it as their type and
 * others that use it as their model. The selectAll query loads every row.
 */
package satis.monitoringdata;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;

@Entity
@javax.persistence.NamedQueries({ 
	// Has no ORDER BY, so the order of the results is not fixed.
	@NamedQuery(name="Types.selectAll",query="select t from Types t")
	})
public class Types implements Serializable {

	private static final long serialVersionUID = -516839969967614033L;
	int type;
	String typeName;

	String typeDescr;

	String confTableName;

	int deviceType;

	int isGroup;

	Set<ObjectTable> objectsForType;
	Set<ObjectTable> objectsForModel;

	public String getConfTableName() {
		return confTableName;
	}

	public void setConfTableName(String confTableName) {
		this.confTableName = confTableName;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	// Property access comes from this annotation, so Hibernate maps the getters and not the
	// fields.
	@Id
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeDescr() {
		return typeDescr;
	}

	public void setTypeDescr(String typeDescr) {
		this.typeDescr = typeDescr;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	// Inverse sides owned by ObjectTable.typeType and ObjectTable.modelType; changes to these sets
	// are not written, and an object can appear in both.
	@OneToMany(mappedBy = "typeType")
	public Set<ObjectTable> getObjectsForType() {
		return objectsForType;
	}

	public void setObjectsForType(Set<ObjectTable> objectsForType) {
		this.objectsForType = objectsForType;
	}

	@OneToMany(mappedBy = "modelType")
	public Set<ObjectTable> getObjectsForModel() {
		return objectsForModel;
	}

	public void setObjectsForModel(Set<ObjectTable> objectsForModel) {
		this.objectsForModel = objectsForModel;
	}

	public int getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(int isGroup) {
		this.isGroup = isGroup;
	}

}
