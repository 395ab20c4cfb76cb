package satis.chat;

import java.util.Vector;

/**
 * Chat operations keyed by a long user id; getMessages takes a Long lastId.
 */
public interface ChatManager {
	public void sendMessageTo(long userId, String message, String username);
	public void sendMessage (long userId, String message);
	Vector<String> getGroups();
	Vector getMessages(Long lastId);
}
