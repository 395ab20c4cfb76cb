/*
 * Carries one change to a logical tree node: which node (logicalID), what kind of change
 * (messageType) and which tree (treeType), plus the sender given at construction.
 */
package satis.clienttree;

/**
 * Message about a logical tree node: added, changed or removed (see MonitoringMessage codes).
 */
public class MessageNodes implements MonitoringMessage {

	Long logicalID;
	int messageType;
	int treeType;

	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public Long getLogicalID() {
		return logicalID;
	}
	public void setLogicalID(Long logicalID) {
		this.logicalID = logicalID;
	}

	public int getTreeType() {
		return treeType;
	}
	public void setTreeType(int treeType) {
		this.treeType = treeType;
	}

	/**
	 * The "n/a" default is always overwritten by the only constructor, so getSender returns
	 * whatever was passed in, including null.
	 */
	String sender="n/a";
	@Override
	public String getSender() {
		return sender;
	}
	public MessageNodes(String sender)
	{
		this.sender=sender;
	}

}
