/*
 * Serializable set of four ints describing how a child type relates to a parent type:
 * multiplicity, parent and child roles, and relation type.
 */
package satis.clientfe;

import java.io.Serializable;

public class TypeRelationDescr implements Serializable {

	int multiplicity;
	int parentRole=0;
	int childRole=0;
	int relationType;
	
	public TypeRelationDescr(){
		// Defaults are multiplicity Integer.MAX_VALUE, which the tree loader also uses when none
		// is given, and zero for the rest.
		multiplicity=Integer.MAX_VALUE;
		relationType=0;
	}
	public int getChildRole() {
		return childRole;
	}
	public void setChildRole(int childRole) {
		this.childRole = childRole;
	}
	public int getMultiplicity() {
		return multiplicity;
	}
	public void setMultiplicity(int multiplicity) {
		this.multiplicity = multiplicity;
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
	
}
