/*
 * Embeddable composite key made of an alarm status, a parameter ID and a node ID. It is
 * serializable because JPA requires that of composite keys. equals and hashCode both read all
 * three fields, so two keys match only when node, status and parameter all agree, and two null IDs
 * count as equal.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class AlarmsPK implements Serializable{

	private static final long serialVersionUID = -3821303817761724704L;

	public Long getParamID() {
		return paramID;
	}

	public void setParamID(Long paramID) {
		this.paramID = paramID;
	}

	public Long getNodeID() {
		return nodeID;
	}

	public void setNodeID(Long nodeID) {
		this.nodeID = nodeID;
	}

	public AlarmsPK(){}
	public AlarmsPK(int status ,  Long paramID, Long nodeID){
		this.status = status;
		this.paramID = paramID;
		this.nodeID = nodeID;
	}
	public boolean equals(Object obj) {
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		AlarmsPK that = (AlarmsPK) obj;
		if (!(this.nodeID == null && that.nodeID == null || this.nodeID != null && this.nodeID.equals(that.nodeID))){
			return false;
		}
		if (!(this.status == that.status)){
			return false;
		}
		if (!(this.paramID == null && that.paramID == null || this.paramID != null && this.paramID.equals(that.paramID))){
			return false;
		}
		return true;
	}
	public int hashCode() {
		// Joins the three values as text, so node 1, status 2 and param 3 hash as the string
		// "123", and a null ID adds "null".
		return (new StringBuilder()).append(nodeID).append(status).append(paramID).toString().hashCode();
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public int status;
	public Long paramID;
	public Long nodeID;
}
