/*
 * Monitoring message that names one object by its id. The sender is fixed at construction, and
 * messageType is meant to hold one of MonitoringMessage's codes.
 */
package satis.clienttree;

public class ObjectMessage implements MonitoringMessage {

	Long objectID;
	public int messageType;
	
	public int getMessageType() {
		return messageType;
		}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
		}
	
	public Long getObjectID() {
		return objectID;
	}
	public void setObjectID(Long objectID) {
		this.objectID = objectID;
	}
	/**
	 * The constructor always overwrites this default.
	 */
	String sender="n/a";
	@Override
	public String getSender() {
		return sender;
	}
	public ObjectMessage(String sender)
	{
		this.sender=sender;
	}
	
}
