/*
 * Serializable message that carries an arbitrary payload object with a property string, a sender
 * name and a priority that defaults to zero and is capped at MAX_PRIORITY.
 */
package satis.messaging;

import java.io.Serializable;

/**
 * Пакет, хранит в себе сообщение
 */
public class ObjectMessage implements Message, Serializable {

	private String prop;
	private Object obj;
	private int priority = 0;
	String sender = "n/a";

	@Override
	public String getSender() {
		return sender;
	}

	public ObjectMessage(String prop, Object obj, String sender) {
		super();
		this.prop = prop;
		this.obj = obj;
		this.sender = sender;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public String getProp() {
		return prop;
	}

	@Override
	public void setProp(String prop) {
		this.prop = prop;
	}

	@Override
	public void setPriority(int priority) {
		// Values at or above MAX_PRIORITY clamp to it, so 15 becomes 10; lower values, negatives
		// included, are stored unchanged.
		if (priority < MAX_PRIORITY) {
			this.priority = priority;
		} else {
			this.priority = MAX_PRIORITY;
		}
	}

	public Object getObject() {
		return obj;
	}

	public void setObject(Object obj) {
		this.obj = obj;
	}

}
