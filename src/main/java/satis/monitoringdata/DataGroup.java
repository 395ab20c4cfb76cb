/*
 * Tree of data groups attached to an ObjectTable row and keyed by DataGroupPK. Each group points
 * to its parent through the objectID and parent columns. It lists its children, names and
 * parameters through inverse one-to-many sets. Deleting a group removes all three kinds of
 * dependent rows, both through Hibernate and through the database's ON DELETE CASCADE, so a whole
 * subtree goes with its root.
 */
package satis.monitoringdata;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate =true,optimisticLock = OptimisticLockType.DIRTY)
public class DataGroup implements Serializable {

	@Id
	public DataGroupPK getPk() {
		return pk;
	}
	public void setPk(DataGroupPK pk) {
		this.pk = pk;
	}
	public String getParent() {
		return parent;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
	
	/**
	 * Both annotations are needed: CascadeType.REMOVE deletes loaded children through the session,
	 * while OnDelete puts ON DELETE CASCADE on the foreign key for rows Hibernate never loaded.
	 */
	@OneToMany(cascade=CascadeType.REMOVE,mappedBy ="dataGroup")
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Set<DataGroupName> getNames() {
		return names;
	}
	public void setNames(Set<DataGroupName> names) {
		this.names = names;
	}
	@OneToMany(cascade=CascadeType.REMOVE,mappedBy ="parentGroup")
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Set<DataGroup> getChildren() {
		return children;
	}
	public void setChildren(Set<DataGroup> child) {
		this.children = child;
	}
	
	/**
	 * The parent is found by matching this row's objectID and parent string to the parent row's
	 * objectID and code. Both join columns are read-only, so the stored parent changes through
	 * setParent, not setParentGroup.
	 */
	@ManyToOne
	@JoinColumns({
		@JoinColumn(name = "objectID", referencedColumnName="objectID",updatable=false,insertable=false), 
		@JoinColumn(name = "parent", referencedColumnName="code",updatable=false,insertable=false)})
	public DataGroup getParentGroup() {
		return parentGroup;
	}
	public void setParentGroup(DataGroup parent) {
		this.parentGroup = parent;
	}
	
	@OneToMany(cascade=CascadeType.REMOVE,mappedBy ="group")
	@OnDelete(action=OnDeleteAction.CASCADE)
	public Set<ObjectParameter> getParameters() {
		return parameters;
	}
	public void setParameters(Set<ObjectParameter> parameters) {
		this.parameters = parameters;
	}
	/**
	 * Read-only over the same objectID column that the parent join uses, so setObject never
	 * changes which object is stored.
	 */
	@ManyToOne
	@JoinColumns({
		@JoinColumn(name = "objectID", updatable = false, insertable = false)
			})
	public ObjectTable getObject() {
		return object;
	}
	public void setObject(ObjectTable object) {
		this.object = object;
	}
	
	
	DataGroupPK pk;
	String parent;
	Set<DataGroupName> names;
	Set<DataGroup> children;
	DataGroup parentGroup;
	Set<ObjectParameter> parameters;
	ObjectTable object;
	
	public DataGroup() {
		super();
	}
}
