/*
 * Maps one chat message to a database row through JPA with Hibernate extensions, holding the
 * sender's and recipient's alias, name and type, the text, a private type and two timestamps.
 * Because @Id sits on the getter, the provider reads and writes state through the accessor pairs
 * rather than the fields. Rows come either from the full constructor and a later persist, or from
 * the provider loading them through the no-argument constructor and the setters.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.OptimisticLockType;

/**
 * Updates write only the changed columns. The lock check compares only those columns' old values,
 * so concurrent edits to different fields of one message do not conflict.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate =true,optimisticLock = OptimisticLockType.DIRTY)
@TableGenerator(name="CHAT_SEQUENCE", table="CHAT_SEQUENCE_GENERATOR", pkColumnName="id", valueColumnName="hi",pkColumnValue="id",initialValue=0,allocationSize=1)
public class Chat implements Serializable {
	/**
	 * With allocationSize 1, each insert takes one value from the generator table, so ids count up
	 * one at a time, and updatable=false keeps the id column out of every UPDATE.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE,generator="CHAT_SEQUENCE")
    @Column(name="id", updatable = false)
    public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * This is a primitive, so a message built without a value stores 0 and never null.
	 */
	public int getPrivateType() {
		return privateType;
	}

	public void setPrivateType(int privateType) {
		this.privateType = privateType;
	}

	public String getRcptAlias() {
		return rcptAlias;
	}

	public void setRcptAlias(String rcptAlias) {
		this.rcptAlias = rcptAlias;
	}

	public String getRcptName() {
		return rcptName;
	}

	public void setRcptName(String rcptName) {
		this.rcptName = rcptName;
	}

	public int getRcptType() {
		return rcptType;
	}

	public void setRcptType(int rcptType) {
		this.rcptType = rcptType;
	}

	public long getServerTime() {
		return serverTime;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}



	public String getSndAlias() {
		return sndAlias;
	}

	public void setSndAlias(String sndAlias) {
		this.sndAlias = sndAlias;
	}

	public String getSndName() {
		return sndName;
	}

	public void setSndName(String sndName) {
		this.sndName = sndName;
	}

	public int getSndType() {
		return sndType;
	}

	public void setSndType(int sndType) {
		this.sndType = sndType;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	Long id;

	/**
	 * JPA needs this constructor to create loaded rows before filling them through the setters.
	 */
	public Chat() {
	}

	/**
	 * The id is left unset so the table generator assigns it on persist. Nothing here sets it.
	 */
	public Chat(int sndType, String rcptAlias, String rcptName, int rcptType,
			String sndAlias, String sndName, long serverTime, long time,
			String message, int privateType) {
		this.sndType = sndType;
		this.rcptAlias = rcptAlias;
		this.rcptName = rcptName;
		this.rcptType = rcptType;
		this.sndAlias = sndAlias;
		this.sndName = sndName;
		this.serverTime = serverTime;
		this.time = time;
		this.message = message;
		this.privateType = privateType;
	}

	/**
	 * With property access the mapping goes through the getters, so default column names follow
	 * property names such as rcptAlias.
	 */
	String rcptAlias;
	String rcptName;
	int rcptType;
	String sndAlias;
	String sndName;

	/**
	 * Two separate timestamps are stored, serverTime and time. Neither is filled in automatically.
	 */
	long serverTime;
	long time;
	String message;
	int privateType;
	int sndType;

	/**
	 * Fixed so serialized instances stay readable while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 6987387071520366156L;
	

}
