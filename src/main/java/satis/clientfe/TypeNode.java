/*
 * Describes one type in a type tree: its id, the child types it accepts, an optional parent, an
 * add flag, and a list of relation descriptors for each child type. As the tree loader fills it,
 * serverChild holds every accepted child and child leaves out those marked server-only. The add
 * methods skip duplicates.
 */
package satis.clientfe;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class TypeNode implements Serializable{

	int id;
	Vector<Integer> child = new Vector<Integer>();
	Vector<Integer> serverChild = new Vector<Integer>();
	Integer parent = null; 
	boolean allowAdd = true;
	Hashtable<Integer, Vector<TypeRelationDescr>> relations = null;
	
	public Vector<TypeRelationDescr> getRelationDescription(int childType){
		return getRelationDescription(new Integer(childType));
	}
	
	/**
	 * When nothing is registered for the child type, returns a new one-element list holding a
	 * default descriptor (multiplicity Integer.MAX_VALUE, roles and relation type 0). That list is
	 * not stored, so adding to it changes nothing here.
	 */
	public  Vector<TypeRelationDescr> getRelationDescription(Integer childType){
		Vector<TypeRelationDescr> d =null;
		if(relations!=null)d=relations.get(childType);
		if(d ==null){
			TypeRelationDescr des = new TypeRelationDescr();
			d= new Vector<TypeRelationDescr>();
			d.add(des);
		}
		return d;
	}
	
	public void addTypeRelationDescr(Integer childType, TypeRelationDescr descr){
		// Created on first use; until then relations stays null, which getRelationDescription
		// handles.
		if (relations ==null){
			relations = new Hashtable<Integer, Vector<TypeRelationDescr>>();
		}
		Vector<TypeRelationDescr> d = relations.get(childType);
		if (d == null){
			d = new Vector<TypeRelationDescr>();
			relations.put(childType, d);
		}
		d.add(descr);
		}
	
	
	public void addTypeRelationDescr(Integer childType, int parentRole, int childRole,int relationType, int multiplicity){
		TypeRelationDescr descr = new TypeRelationDescr();
		descr.setMultiplicity(multiplicity);
		descr.setParentRole(parentRole);
		descr.setChildRole(childRole);
		descr.setRelationType(relationType);
		addTypeRelationDescr(childType, descr);
	}
	
	public void addChild(int childType){
		// contains boxes the int, so duplicates are found by value.
		if (!child.contains(childType)) child.add(childType);
	}
	
	public void addServerChild(int id){
		if (!serverChild.contains(id)) serverChild.add(new Integer(id));
	}
	
	public Vector<Integer> getChild() {
		return child;
	}
	public void setChild(Vector<Integer> child) {
		this.child = child;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public Integer getParent() {
		return parent;
	}

	public void setParent(Integer parent) {
		this.parent = parent;
	}

	public boolean isAllowAdd() {
		return allowAdd;
	}

	public void setAllowAdd(boolean allowAdd) {
		this.allowAdd = allowAdd;
	}

	public Vector<Integer> getServerChild() {
		return serverChild;
	}

	public void setServerChild(Vector<Integer> serverChild) {
		this.serverChild = serverChild;
	}
	
}
