/*
 * Records an event as it was first reported. The constructors set the node, time, status, sender,
 * message, poll value, teleport and alarm/clear fields, which are final. Only coldStart and
 * category can change afterwards, and category starts as null because neither constructor sets it.
 * eventBY tags where the event came from, using the EVENT_ constants.
 */
package satis.faultmanagement;

import java.io.Serializable;

/**
 * pre Event, created where event just created and handled
 *
 */
public class PreEvent implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final int EVENT_SPECTRUM = 2;
	public static final int EVENT_POLLER = 1;
	public static final int EVENT_DEFAULT = 0;
	public static final int EVENT_JUST_CREATE = -1;
	public static final int EVENT_LOG = 3;
	
	public final Long node;
	public final Long time;
	public final Long tlprtID;
	public final int status;
	public final int eventBY;
	public final String sender;
	public final String message;
	public final String pollValue;
	public final String tlprtName;
	/**
	 * isAlarm is a boxed Boolean and so can hold null, unlike the primitive clear flag.
	 */
	public final Boolean isAlarm;
	public final boolean clear;
	public boolean coldStart = false;
	public String category;
	
	/**
	 * This shorter constructor always tags the event as EVENT_SPECTRUM (2) and leaves coldStart
	 * false.
	 */
	public PreEvent(Long nodeID, int nodeStatus, Long time, String sndr, 
			String msg, boolean clr, Boolean setIsAlarm, String pV,Long teleportID,
			String teleportName){
		this.node = nodeID;
		this.status = nodeStatus;
		this.sender = sndr;
		this.time = time;
		this.message = msg;
		this.isAlarm = setIsAlarm;
		this.clear = clr;
		this.pollValue = pV;
		this.tlprtID = teleportID;
		this.tlprtName = teleportName;
		this.eventBY = EVENT_SPECTRUM;
	}
	
	/**
	 * Here the caller supplies both the cold-start flag and the source tag; for example, passing
	 * EVENT_POLLER gives eventBY 1.
	 */
	public PreEvent(Long nodeID, int nodeStatus, Long time, String sndr, 
			String msg, boolean clr, Boolean setIsAlarm, String pV,Long teleportID, 
			String teleportName, boolean cold, int by){
		this.node = nodeID;
		this.status = nodeStatus;
		this.sender = sndr;
		this.time = time;
		this.message = msg;
		this.isAlarm = setIsAlarm;
		this.clear = clr;
		this.pollValue = pV;
		this.tlprtID = teleportID;
		this.tlprtName = teleportName;
		this.coldStart = cold;
		this.eventBY = by;
	}
	
	public boolean isColdStart(){
		return coldStart;
	}
	
	public void setColdStart(boolean cs){
		this.coldStart = cs;
	}
}
