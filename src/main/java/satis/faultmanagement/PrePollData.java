/*
 * Carries one polled reading for a node: its id, timestamp, value text and status, all final and
 * set once by a constructor.
 */
package satis.faultmanagement;

import java.io.Serializable;

/**
 * container for poll data < time, value, status>
 * 
 *
 */
public class PrePollData implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public final long id;
	public final long time;
	public final String value;
	public final int status;

	public PrePollData(long nodeID, long time, String value){
		this.id = nodeID;
		this.time = time;
		this.value = value;
		// The three-argument form always sets status to 0.
		this.status = 0;
	}
	
	public PrePollData(long nodeID, long time, String value, int stat){
		this.id = nodeID;
		this.time = time;
		this.value = value;
		this.status = stat;
	}
}
