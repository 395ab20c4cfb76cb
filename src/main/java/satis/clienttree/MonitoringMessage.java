/*
 * Common contract for serializable monitoring messages, each carrying a type code (one of the four
 * constants) and the sender's identity.
 */
package satis.clienttree;

import java.io.Serializable;

public interface MonitoringMessage extends Serializable {
	public static final int OBJECT_ADDED = 0;
	public static final int OBJECT_CHANGED = 1;
	public static final int OBJECT_REMOVED = 2;
	public static final int VERIFY_HASDATA = 3;
	public int getMessageType();
	public void setMessageType(int type);
	public String getSender();
}
