/*
 * Wraps an exception with a property string and a sender name in a serializable message whose
 * priority cannot be changed.
 */
package satis.messaging;

import java.io.Serializable;

/**
 * Пакет, который пересылает исключения
 */
public class ExceptionMessage implements Message,  Serializable{

	private String prop = null;
	private Exception obj = null;
	String sender = "n/a";

	@Override
	public String getSender() {
		return sender;
	}

	public ExceptionMessage(String prop, Exception oe, String sender) {
		super();
		this.prop = prop;
		this.obj = oe;
		this.sender = sender;
	}

	@Override
	public int getPriority() {
		// Fixed at twice MAX_PRIORITY, which is 20 with the shown value of 10, so it outranks any
		// ObjectMessage, whose priority is capped at 10.
		return Message.MAX_PRIORITY * 2;
	}

	@Override
	public String getProp() {
		return prop;
	}

	@Override
	public void setProp(String str) {
		prop = str;
	}

	public Exception getException() {
		return obj;
	}

	public void setException(Exception obj) {
		this.obj = obj;
	}

	/**
	 * Игнорируется
	 */
	@Override
	public void setPriority(int priority) {
	}

}
