/*
 * Persistent node in a tree of data groups that belong to one type. The parent string column holds
 * the parent's code and is the only writable link; parentGroup reads that same column together
 * with typeID, so a parent is always looked up within the same type. Names, children and
 * parameters are inverse collections owned by the other side. Deleting a group cascades both in
 * Hibernate and in the database to them, and through children down the whole subtree.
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
import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity(dynamicUpdate=true,optimisticLock=OptimisticLockType.DIRTY)
public class TypeDataGroup implements Serializable {

	TypeDataGroupPK pk;

	/**
	 * Change this code to re-link a group, because parentGroup is read-only; null gives no parent,
	 * so the group is a root.
	 */
	String parent;

	Set<TypeDataGroupName> names;

	Set<TypeDataGroup> children;

	TypeDataGroup parentGroup;

	Set<TypeParameter> parameters;

	Types type;

	@Id
	public TypeDataGroupPK getPk() {
		return pk;
	}

	public void setPk(TypeDataGroupPK key) {
		this.pk = key;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	/**
	 * Inverse side owned by TypeDataGroupName.dataGroup: adding to this set alone stores nothing.
	 */
	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "dataGroup")
	@OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
	public Set<TypeDataGroupName> getNames() {
		return names;
	}

	public void setNames(Set<TypeDataGroupName> names) {
		this.names = names;
	}

	/**
	 * Removal recurses, since each child cascades to its own children, names and parameters.
	 */
	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "parentGroup")
	@OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
	public Set<TypeDataGroup> getChildren() {
		return children;
	}

	public void setChildren(Set<TypeDataGroup> children) {
		this.children = children;
	}

	/**
	 * Example: a row with typeID 5 and parent "A" resolves to the group whose typeID is 5 and code
	 * is "A".
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "typeID", referencedColumnName = "typeID", updatable = false, insertable = false),
			@JoinColumn(name = "parent", referencedColumnName = "code", updatable = false, insertable = false) })
	public TypeDataGroup getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(TypeDataGroup parentGroup) {
		this.parentGroup = parentGroup;
	}

	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "group")
	@OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
	public Set<TypeParameter> getParameters() {
		return parameters;
	}

	public void setParameters(Set<TypeParameter> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Read-only view of the typeID column; other mapped properties must write it.
	 */
	@ManyToOne
	@JoinColumn(name = "typeID", updatable = false, insertable = false)
	public Types getType() {
		return type;
	}

	public void setType(Types type) {
		this.type = type;
	}

}
