package satis.chat;

import java.util.Vector;

/**
 * Local chat interface: messages carry a title, and reads take a username.
 */
public interface ChatManagerLocal {
	void sendMessageTo(long userID, String senderName, String title, String message);
	void sendMessage(long userID, String title, String message);
	Vector getMessages(Long lastId, String username);
}
