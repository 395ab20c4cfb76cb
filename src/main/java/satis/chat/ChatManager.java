package satis.chat;

import java.util.Vector;

/**
 * Chat operations taking a long send time (-1 means now); getMessages takes a Long lastId.
 */
public interface ChatManager {
	public void sendMessageTo(long time, String msg, String rcptName);
	public void sendMessage (long time, String msg);
	Vector<String> getGroups();
	Vector getMessages(Long lastId);
}
