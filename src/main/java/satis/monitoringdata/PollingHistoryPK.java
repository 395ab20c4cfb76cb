/*
 * Embeddable composite key for PollingHistory made of nodeID, refID and startTime. equals and
 * hashCode both depend on all three fields, as Hibernate needs for key identity in the session
 * cache.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class PollingHistoryPK implements Serializable {
	Long nodeID;
	Long refID;
	long startTime;
	public PollingHistoryPK() {
		nodeID=null;
		refID=null;
		// A new key defaults to the moment of construction, so a record built without an explicit
		// start time starts now.
		startTime=System.currentTimeMillis();
	}
	public PollingHistoryPK(Long nodeID,Long refID,long startTime) {
		this.nodeID=nodeID;
		this.refID=refID;
		this.startTime=startTime;
	}
	public Long getNodeID() {
		return nodeID;
	}
	public void setNodeID(Long nodeID) {
		this.nodeID = nodeID;
	}
	public Long getRefID() {
		return refID;
	}
	public void setRefID(Long refID) {
		this.refID = refID;
	}
	@Override
	  public boolean equals(Object obj) {
	    if (obj == null || !getClass().equals(obj.getClass())) {
	      return false;
	    }
	    PollingHistoryPK that = (PollingHistoryPK) obj;

	    // Both ids are compared by equals, not by reference, so separately boxed Long values with
	    // the same number match.
	    if (nodeID.equals(that.getNodeID()) && refID.equals(that.getRefID()) && startTime==that.getStartTime()) {
			return true;
		}
		else
			return false;
	  }	
	 @Override
	  public int hashCode() {
		 // Hashes the text "nodeID,refID,startTime", for example "5,7,1000". Equal keys give equal
		 // text and therefore equal hashes, and the separators keep 5,71 apart from 57,1.
		 return new StringBuilder(nodeID.toString()).append(",").append(refID).append(",").append(startTime).toString().hashCode();
	 }
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
