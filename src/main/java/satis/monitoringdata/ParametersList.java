/*
 * Hibernate entity forming a tree of parameter lists. Each node owns name and value rows and child
 * lists, and links to its parent through parentID. Ids come from the NODE_SEQUENCE generator with
 * the same table and counter row as ObjectTable, so both entities share one counter. Deleting a
 * list cascades to its names and values and, through children, down the whole subtree. Updates use
 * dynamic, dirty-checked optimistic locking as in ObjectTable.
 */
package satis.monitoringdata;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity( dynamicUpdate=true,
		optimisticLock=OptimisticLockType.DIRTY
)
@TableGenerator(name="NODE_SEQUENCE",
		table="NODE_SEQUENCE_GENERATOR",
		pkColumnName="id",
		valueColumnName="hi",
		pkColumnValue="id",
		initialValue=100,
		allocationSize=1
)
public class ParametersList implements Serializable {
	Long id;
	/**
	 * The parent association maps this column read-only, so a list is moved in the tree by
	 * changing parentID; setParent alone is not written.
	 */
	Long parentID;
	/**
	 * Starts true for every new list. Nothing here changes it when children are added, so the
	 * caller must keep it in step with the children.
	 */
	boolean isLeaf=true;
	Set<ParameterListName> name;
	Set<ParameterListValue> values;
	Set<ParametersList> children;
	ParametersList parent;
	
	/**
	 * Getter isLeaf with setter setLeaf makes the persistent property name "leaf" rather than
	 * "isLeaf".
	 */
	public boolean isLeaf() {
		return isLeaf;
	}
	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	@Id @GeneratedValue(strategy=GenerationType.TABLE, generator="NODE_SEQUENCE")
	@Column(name="id",updatable=false)
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getParentID() {
		return parentID;
	}
	public void setParentID(Long parentID) {
		this.parentID = parentID;
	}

	@OneToMany (cascade={CascadeType.REMOVE},mappedBy="list")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<ParameterListName> getName() {
		return name;
	}
	public void setName(Set<ParameterListName> name) {
		this.name = name;
	}
	@OneToMany (cascade={CascadeType.REMOVE},mappedBy="list")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<ParameterListValue> getValues() {
		return values;
	}
	public void setValues(Set<ParameterListValue> values) {
		this.values = values;
	}
	/**
	 * Each child's own children collection cascades the same way, so removal goes down
	 * recursively: deleting a root with two levels below it removes all three levels.
	 */
	@OneToMany (cascade={CascadeType.REMOVE},mappedBy="parent")
	@OnDelete (action=OnDeleteAction.CASCADE)
	public Set<ParametersList> getChildren() {
		return children;
	}
	public void setChildren(Set<ParametersList> children) {
		this.children = children;
	}
	@ManyToOne
	@JoinColumn(name="parentID",updatable=false,insertable=false)
	public ParametersList getParent() {
		return parent;
	}
	public void setParent(ParametersList parent) {
		this.parent = parent;
	}
	
}
