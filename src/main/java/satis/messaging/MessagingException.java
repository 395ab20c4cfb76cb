/*
 * Checked exception that carries only a text message for the messaging system.
 */
package satis.messaging;

/**
 * Локальные исключения системы
 */
public class MessagingException extends Exception {

	public MessagingException(String msg) {
		super(msg);
	}

}
