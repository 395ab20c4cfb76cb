package satis.chat;

import java.util.Vector;

/**
 * Local chat interface: messages carry a send time (-1 means now) and the sender ip, and reads take an ip.
 */
public interface ChatManagerLocal {
	void sendMessageTo(long time, String msg, String ip, String rcptName);
	void sendMessage(long time, String msg, String ip);
	Vector getMessages(Long lastId, String ip);
}
