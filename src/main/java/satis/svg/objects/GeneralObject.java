/*
 * Declares the contract for a monitored map object. It carries an object ID and a logical ID,
 * severity, child severity and status values, a table of named parameters, and the SVG toolkit
 * used to draw them. Callers collect parameter names by category and push new values or timestamps
 * through changeParameter and changeTime.
 */
package satis.svg.objects;

import java.util.Hashtable;
import java.util.Vector;

import satis.svg.util.SVGToolKit;

public interface GeneralObject {

	public abstract Long getObjectID();

	public abstract int getChildSeverity();

	public abstract void setChildSeverity(int childSeverity);

	public abstract Hashtable<String, ObjectParameter> getParameters();

	public abstract void setParameters(
			Hashtable<String, ObjectParameter> parameters);

	public abstract int getSeverity();

	public abstract void setSeverity(int severity);

	public abstract int getStatus();

	public abstract void setStatus(int status);

	public abstract SVGToolKit getTools();

	public abstract void setTools(SVGToolKit tools);

	public abstract String getType();

	public abstract void setType(String type);

	public abstract void setLogicalID(Long logicalID);

	public void setObjectID(Long objectID);

	/**
	 * The implementation shown also treats a Long equal to its object ID as equal.
	 */
	public abstract boolean equals(Object obj);
	
	public abstract Vector<?> getPollParameter();
	public abstract Vector<?> getSystemParameter();
	public abstract Vector<?> getSystemDefParameter();
	public abstract Vector<?> getPollDBParameter();
	public Vector<String> getParameterForReadReal();
	public abstract void changeParameter(String key, String value) ;
	public Long getLogicalID();
	public abstract String getParameterValue(String key);
	public abstract void changeTime(long time);
	
}
