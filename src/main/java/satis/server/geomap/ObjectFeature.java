package satis.server.geomap;

import java.io.Serializable;

/**
 * One site on the map: its logical node and object, state, and x/y (longitude/latitude in
 * degrees), both starting at 0.
 */
public class ObjectFeature implements Serializable {

	private Long logicalID;
	private long objectID;
	private String name;
	private int model;
	private int type;
	private int active;
	private int severity;
	private int childstatus;
	private double x = 0;
	private double y = 0;

	public Long getLogicalID() {
		return logicalID;
	}

	public void setLogicalID(Long logicalID) {
		this.logicalID = logicalID;
	}

	public void setObjectID(long objectID) {
		this.objectID = objectID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public int getChildstatus() {
		return childstatus;
	}

	public void setChildstatus(int childstatus) {
		this.childstatus = childstatus;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}
