package satis.messaging;

import java.util.Comparator;

/**
 * Order of a consumer's queue: the message of higher priority comes first.
 */
public class MessageComparator implements Comparator<Message> {

	public int compare(Message m1, Message m2) {
		return m2.getPriority() - m1.getPriority();
	}
}
