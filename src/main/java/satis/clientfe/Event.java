/*
 * Holds one fault event or alarm for the client: ids, display names, severity, status, times and
 * flags, reached through plain accessors. Instances sort through compareTo, which walks a static
 * column order shared by every Event. setToCompare rearranges that order, so one call changes how
 * all later sorts in the JVM rank events. Severity values index severityColors through getColor,
 * and clone gives a shallow copy.
 */
package satis.clientfe;

import java.awt.Color;
import java.io.Serializable;

public class Event implements Serializable, Comparable<Object>, Cloneable {
	private static final long serialVersionUID = 1L;
	//severity levels
	public static final int _CLEAR = -1;
	/**
	 * Severity levels are contiguous from _CLEAR (-1) up to _BLACK (5), and getColor relies on
	 * that range.
	 */
	public static final int _INFO = 0;
	public static final int _WARNING = 1;
	public static final int _MINOR = 2;
	public static final int _MAJOR = 3;
	public static final int _CRITICAL = 4;
	public static final int _BLACK = 5;

	/**
	 * The index is severity minus _CLEAR, so the seven colors match the seven levels. For example,
	 * _MAJOR (3) maps to index 4, orange, and _CLEAR maps to index 0, green.
	 */
	public static final Color[] severityColors = {Color.green, 
		Color.white, 
		Color.cyan, 
		Color.yellow, 
		Color.orange, 
		Color.red, 
		Color.black};

	/**
	 * Column keys: compareSequence holds each of these sixteen values once, and compareTo switches
	 * on them to pick the field to compare.
	 */
	public static final int ID = 0;
	public static final int NODE = 1;
	public static final int PARAM = 2;
	public static final int SEVERITY = 3;
	public static final int LOGICAL = 4;
	public static final int TIME = 5;
	public static final int STATUS = 6;
	public static final int CATEGORY = 7;
	public static final int SENDER = 8;
	public static final int MESSAGE = 9;
	public static final int MODEL = 10;
	public static final int USERNAME = 11;
	public static final int LOCATION = 12;
	public static final int TIMEUP = 13;
	public static final int TIMEDOWN = 14;
	public static final int ISALARM = 15;

	// order in which columns are compared by compareTo
	private static final int[] compareSequence = {ID, NODE, PARAM, SEVERITY, LOGICAL, TIME, STATUS,
		CATEGORY, SENDER, MESSAGE, MODEL, USERNAME, LOCATION, TIMEUP, TIMEDOWN, ISALARM};

	/**
	 * Moves column to position ind in the shared order and shifts the entries between its old and
	 * new slots by one, so every column still appears once. From the initial order,
	 * setToCompare(0, TIME) finds TIME at 5. It walks i from 5 down to 1, copying each left
	 * neighbour rightwards, then writes TIME at 0. The result is TIME, ID, NODE, PARAM, SEVERITY,
	 * LOGICAL, STATUS and so on.
	 */
	public static final void setToCompare(int ind, int column) 
	throws IndexOutOfBoundsException {
		// Both arguments must lie in 0..15, or the exception is thrown before the array is
		// changed.
		if ( column >= compareSequence.length ||
				ind >= compareSequence.length ||
				column < 0 ||
				ind < 0 )
			throw new IndexOutOfBoundsException("Only values from 0 to "+ (compareSequence.length-1) + " are excepted");
		
		if ( compareSequence[ind] == column )
			return;
		int i;
		for( i = 0; i < compareSequence.length; ++i)
			if ( compareSequence[i] == column )
				break;
		if( i >= compareSequence.length )
			return;
		// incr points from the old slot toward ind. Each step pulls the neighbour on that side
		// into the current slot, overwriting the moved column, which is written back at ind
		// afterwards.
		int incr = -1;
		if( ind > i ) 
			incr = 1;
		for( ; i != ind; i += incr )
			compareSequence[i] = compareSequence[i + incr];
		compareSequence[ind] = column; 
	}
	/**
	 * Walks the column order and returns the first non-zero result. A null argument returns 1, so
	 * this event ranks after it, and a non-Event argument throws. Columns that have both a name
	 * and an id compare the name first and use the id only to break ties.
	 */
	public int compareTo(Object obj) throws ClassCastException
	{
		if( obj == null )
			return 1;
		if ( !(obj instanceof Event))
			throw new ClassCastException( "Given object is not Event" );
		Event ev = (Event) obj;
		int ret = 0;
		for( int i = 0; i < compareSequence.length; ++i ) {
			switch ( compareSequence[i] ) {
				case ID :
					ret = compareLongs( id, ev.id );
					break;
				case NODE :
					if( (ret = compareStrings( nodeName, ev.nodeName )) != 0 )
						return ret;
					ret = compareLongs( nodeID, ev.nodeID );
					break;
				case PARAM :
					if( (ret = compareStrings( paramName, ev.paramName )) != 0)
						return ret;
					ret = compareLongs( paramID, ev.paramID );
					break;
				// The reversed subtraction sorts higher severity first. This event at _CRITICAL
				// (4) against _WARNING (1) gives 1 - 4 = -3, so this one comes first. STATUS and
				// MODEL below subtract the other way round and sort ascending.
				case SEVERITY :
					if ( severity != ev.severity )
						return ev.severity - severity;
					break;
				case LOGICAL :
					if( (ret = compareStrings( logicalName, ev.logicalName )) != 0) 
						return ret;
					ret = compareLongs( logicalID, ev.logicalID );
					break;
				case TIME : 
					ret = compareLongs( time, ev.time );
					break;
				case STATUS :
					if( status != ev.status )
						return status - ev.status;
					break;
				case CATEGORY :
					ret = compareStrings( category, ev.category );
					break;
				case SENDER :
					ret = compareStrings( sender, ev.sender );
					break;
				case MESSAGE : 
					ret = compareStrings( message, ev.message );
					break;
				case MODEL :
					if ( model != ev.model )
						return model - ev.model;
					break;
				case USERNAME :
					ret = compareStrings( userName, ev.userName );
					break;
				case LOCATION :
					if( (ret = compareStrings( locationName, ev.locationName )) != 0) 
						return ret;
					ret = compareLongs( locationID, ev.locationID );
					break;
				case TIMEUP :
					ret = compareLongs( timeUp, ev.timeUp );
					break;
				case TIMEDOWN :
					ret = compareLongs( timeDown, ev.timeDown );
					break;
				// Alarms sort before non-alarm events.
				case ISALARM :
					ret = isAlarm == ev.isAlarm ? 0 : 
						isAlarm ? -1 : 1;
					break;
			}
			if ( ret != 0 ) 
				return ret;
		}
		// Reaching here means all sixteen columns compared equal, so the result is 0.
		return ret;
	}
	/**
	 * Nulls sort first. Strings are ordered ignoring case, and only when they differ by case alone
	 * does the case-sensitive compareTo decide. So "ABC" comes before "abc" because 'A' is below
	 * 'a', while "apple" comes before "Banana".
	 */
	private int compareStrings ( String str1, String str2 ) {
		if ( str1 == null || str2 == null )
			return str1 == null && str2 == null ? 0 : str1 == null ? -1 : 1;
		if( str1.equals( str2 ) )
			return 0;
		if( str1.equalsIgnoreCase( str2 ))
			return str1.compareTo( str2 );
		return str1.compareToIgnoreCase( str2 );
	}
	
	/**
	 * Nulls sort first, and other values follow the numeric order of the Longs.
	 */
	private int compareLongs(Long num1, Long num2) {
		if ( num1 == null || num2 == null )
			return num1 == null && num2 == null ? 0 : num1 == null ? -1 : 1;	
		if (num1.equals( num2 ))
			return 0;
		return num1.compareTo( num2 );
	}
	private Long id;
	private Long nodeID;
	private Long paramID;
	private Long logicalID;
	private Long locationID;
	private Long time;
	private Long timeUp;
	private Long timeDown;
	private int severity;
	private int status;
	private int model;
	private int paramStatus;
	/**
	 * Boxed so they can stay null, and no constructor sets them.
	 */
	private Integer newSeverity;
	private Integer newStatus;
	private String category;
	private String sender;
	private String message;
	private String nodeName;
	private String paramName;
	private String logicalName;
	private String extendedName;
	private String pollValue;
	private String locationName;
	private String userName;
	private String locationParentName;
	private boolean isAlarm;
	/**
	 * Starts true for every new instance; only setIsFresh changes it.
	 */
	private boolean isFresh = true;
	private int type;

	/**
	 * Stores the boxed ids as given, so any of them may be null. The long time is autoboxed.
	 * locationID, timeUp, timeDown and the name fields stay null until set, and compareTo ranks
	 * those nulls lowest.
	 */
	public Event(Long _id, Long _nodeID, Long logicID, Long _paramID,
			int _severity, int _status,
			String _category, String _sender, long _time, String _message, int _model,boolean _isAlarm ) 
	{
		id = _id;
		nodeID=_nodeID;
		paramID=_paramID;
		severity=_severity;
		status=_status;
		category=_category;
		sender=_sender;
		time=_time;
		message=_message;	
		model = _model;
		isAlarm = _isAlarm;
		logicalID=logicID;
	}
	/**
	 * Variant taking primitive ids, which are boxed and so are never null here, while logicalID is
	 * left null.
	 */
	public Event(long _id, long _nodeID, long _paramID,
			int _severity, int _status,
			String _category, String _sender, long _time, String _message, int _model,boolean _isAlarm ) 
	{
		id = new Long(_id);
		nodeID=new Long(_nodeID);
		paramID=new Long(_paramID);
		severity=_severity;
		status=_status;
		category=_category;
		sender=_sender;
		time=_time;
		message=_message;	
		model = _model;
		isAlarm = _isAlarm;
		logicalID=null;
	}
	
	/**
	 * Placeholder event: id, nodeID and paramID share one Long of -1, severity and status are both
	 * 0 through _INFO, and the text fields are empty strings rather than null.
	 */
	public Event()
	{
		id=new Long(-1);
		nodeID=id;
		paramID=id;
		severity=Event._INFO;
		status=Event._INFO;
		category="";
		sender="";
		message="";
		model=0;
		isAlarm = false;
		logicalID=null;
	}

	public void setID( Long _id )
	{
		id=_id;	
	}

	public Long getID(){ return id; }

	public void setNodeID( Long _nodeID )
	{
		nodeID=_nodeID;	
	}

	public Long getNodeID(){ return nodeID; }
	public void setLogicalID( Long _id )
	{
		logicalID=_id;	
	}

	public Long getLogicalID(){ return logicalID; }
	public void setLocationID( Long _id )
	{
		locationID=_id;	
	}

	public Long getLocationID(){ return locationID; }

	public void setParamID( Long _paramID )
	{
		paramID=_paramID;	
	}

	public Long getParamID(){ return paramID; }

	public void setSeverity( int _severity )
	{
		severity=_severity;	
	}

	public int getSeverity() { return severity; }
	public void setParamStatus( int st )
	{
		paramStatus=st;	
	}

	public int getParamStatus() { return paramStatus; }
	public void setNewStatus( Integer st )
	{
		newStatus=st;	
	}

	public Integer getNewStatus() { return newStatus; }

	public void setNewSeverity( Integer _severity )
	{
		newSeverity=_severity;	
	}

	public Integer getNewSeverity() { return newSeverity; }

	public void setStatus( int _status )
	{
		status=_status;	
	}

	public int getStatus() { return status; }

	public void setModel( int mod )
	{
		model=mod;	
	}

	public int getModel() { return model; }
	public void setCategory( String _category )
	{
		category=_category;	
	}

	public String getCategory(){ return category; }

	public void setSender( String _sender )
	{
		sender=_sender;	
	}

	public String getSender(){ return sender; }

	public void setTime( Long _time )
	{
		time=_time;	
	}

	public Long getTime(){ return time; }
	public void setTimeUp( Long _time )
	{
		timeUp=_time;	
	}

	public Long getTimeUp(){ return timeUp; }
	/**
	 * Zero is treated like null, so getTimeDown returns null after setTimeDown(0L) just as after
	 * setTimeDown(null).
	 */
	public void setTimeDown( Long _time )
	{
		if ( _time != null && _time.longValue() != 0 )
			timeDown = _time;
		else
			timeDown = null;
	}

	public Long getTimeDown(){ return timeDown; }

	public void setMessage( String _message )
	{
		message=_message;	
	}

	public String getMessage(){ return message; }
	public void setIsAlarm( boolean _isAlarm )
	{
		isAlarm = _isAlarm;	
	}

	public boolean isAlarm(){ return isAlarm; }
	
	public void setIsFresh( boolean _isFresh )
	{
		isFresh = _isFresh;	
	}

	public boolean isFresh(){ return isFresh; }

	public void setNodeName( String name ){ nodeName = name; }
	public String getNodeName() { return nodeName; }
	public void setParamName( String name ){ paramName = name; }
	public String getParamName() { return paramName; }
	public void setLogicalName( String name ){ logicalName = name; }
	public String getLogicalName() { return logicalName; }
	public void setUserName( String name ){ userName = name; }
	public String getUserName(){return userName; }
	public void setLocationName(String lname){ locationName = lname; }
	public String getLocationName(){return locationName; }
	public void setLocationParentName(String lname){ locationParentName = lname; }
	public String getLocationParentName(){return locationParentName; }	
	public void setPollValue(String pv) {pollValue = pv;}
	public String getPollValue(){return pollValue; }

	// severityColors starts at _CLEAR
	public Color getColor(){
		// Throws ArrayIndexOutOfBoundsException when severity lies outside _CLEAR.._BLACK; for
		// example, severity 6 gives index 7.
		return severityColors[ severity - _CLEAR];
	}


	/**
	 * Same lookup for a bare severity value, with no Event instance needed.
	 */
	public static Color getColor( int sever ){
		return severityColors[ sever - _CLEAR];
	}
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	public String getExtendedName() {
		return extendedName;
	}
	public void setExtendedName(String extendedName) {
		this.extendedName = extendedName;
	}
	/**
	 * Object.clone copies every field by reference. The Long and String fields are immutable, so
	 * setters on the copy leave the original untouched. The catch branch prints the trace and
	 * returns null.
	 */
	public Object clone()
	 {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}
}
