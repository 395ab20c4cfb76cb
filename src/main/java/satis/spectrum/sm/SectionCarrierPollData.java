/*
 * Holds one polled signal level for an object at a given time, with no setters after construction.
 * Equality and hashing use only objectID, so two samples of the same object taken at different
 * times are equal and share one slot as hash keys.
 */
package satis.spectrum.sm;

import java.io.Serializable;

public class SectionCarrierPollData implements Serializable {
	
	private Long objectID;
	private long time;
	private double signal_level;
	
	public SectionCarrierPollData(Long id, long time, double signal_level){
		this.objectID = id;
		this.time = time;
		this.signal_level = signal_level;
	}

	public Long getObjectID() {
		return objectID;
	}

	public long getTime() {
		return time;
	}

	public double getSignalLevel() {
		return signal_level;
	}
	
	public boolean equals(Object object){
		if (object instanceof SectionCarrierPollData){
			SectionCarrierPollData d = (SectionCarrierPollData)object;
			if (this.objectID != null && d.objectID != null){
				return this.objectID.equals(d.objectID);
			} else {
				// Two null IDs count as equal; one null and one non-null do not.
				return (this.objectID == null && d.objectID == null);
			}
		} else{
			return false;
		}
	}
	
	public int hashCode(){
		// Falls back to a constant hash when objectID is null.
		return (objectID != null) ? objectID.hashCode() : 0;
	}
	

}
