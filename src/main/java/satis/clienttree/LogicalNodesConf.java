/*
 * Extends the node record with its place in a tree: its own id, parent id, depth level, leaf flag,
 * tree type, and the relation and parent/child role codes. Instances are serializable and
 * cloneable. Cloning goes through NodesConf.clone, which relies on Object.clone, so a copy carries
 * field-by-field copies of both classes' fields.
 */
package satis.clienttree;

import java.io.Serializable;

public class LogicalNodesConf extends NodesConf implements Serializable,Cloneable
{
	private Long id;
	private int  level;
	/**
	 * Set to -1 by the constructor and kept until setErrorChild is called.
	 */
	private int errorChild;
	private Long   parent;
	private boolean isLeaf=false;
	private int treeType;
	/**
	 * The relation, role and childHasData codes all default to 0.
	 */
	private int relationType=0;	
	private int parentRole=0;
	private int childRole=0;
	private int childHasData=0;
	
	


	public boolean isLeaf() {
		return isLeaf;
	}
	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}
	public LogicalNodesConf(){
		errorChild=-1;
	};	
	public void setId(Long id)
	{
		this.id=id;
	}	
	public void setLevel(int level)
	{
		this.level=level;
	}
	public int getLevel()
	{
		return level;
	}
	public Long getID()
	{
		return this.id;
	}
	public void setErrorChild(int errorChild)
	{
		this.errorChild=errorChild;
	}
	public int getErrorChild()
	{
		return this.errorChild;
	}
	/**
	 * Returns Object, so callers cast back; Object.clone keeps the runtime type, so the result
	 * really is a LogicalNodesConf.
	 */
	public Object clone()
	{
		return super.clone();		
	}
	public void setParent(Long parent)
	{
		this.parent=parent;
	}
	public Long getParent()
	{
		return this.parent;
	}
	public int getTreeType()
	{
		return treeType;
	}
	public void setTreeType(int treeType)
	{
		this.treeType=treeType;
	}
	public int getChildRole() {
		return childRole;
	}
	public void setChildRole(int childRole) {
		this.childRole = childRole;
	}
	public int getParentRole() {
		return parentRole;
	}
	public void setParentRole(int parentRole) {
		this.parentRole = parentRole;
	}
	public int getRelationType() {
		return relationType;
	}
	public void setRelationType(int relationType) {
		this.relationType = relationType;
	}
	public int getChildHasData() {
		return childHasData;
	}
	
	public void setChildHasData(int childHasData) {
		this.childHasData = childHasData;
	}
	
	
}
