/*
 * Serializable, cloneable record of one monitored node: its name, type, active flag and object id,
 * plus numeric status, severity, state, system type and data flag. It has only getters and
 * setters; LogicalNodesConf adds tree position on top.
 */
package satis.clienttree;

import java.io.Serializable;

public class  NodesConf implements  Serializable,Cloneable
{

	private String name;
	private int type;
	private int active;
	private Long objectID;
	private int status=0;
	/**
	 * severity and systemType default to -1, while status, state and hasData default to 0, so an
	 * unset severity differs from a zero one.
	 */
	private int severity=-1;
	private int state=0;
	private int systemType=-1;
	private int hasData=0;
	
	public void setActive(int active)
	{
		this.active=active;
	}
	public int getActive()
	{
		return active;
	}
	public void setName(String name)
	{
		this.name=name;
	}
	public void setType(int type)
	{
		this.type=type;
	}
	public String getName() {
		return name;
	}
	public int getType() {
		return type;
	}
	public void setObjectId(Long objectID) {
		this.objectID = objectID;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setSeverity(int severity) {
		this.severity = severity;
	}
	public Long getObjectID() {
		return objectID;
	}
	public int getStatus() {
		return status;
	}
	public int getSeverity() {
		return severity;
	}	
	/**
	 * Shallow copy through Object.clone. Because the class is Cloneable, the catch branch is not
	 * reached for this class or its subclasses.
	 */
	public Object clone()
	{
		try{
		return (NodesConf)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			return null;
		}
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public int getSystemType() {
		return systemType;
	}
	public void setSystemType(int SystemType) {
		this.systemType=SystemType;
	}	
	
	public int getHasData() {
		return hasData;
	}
	public void setHasData(int hasData) {
		this.hasData = hasData;
	}

	
}
