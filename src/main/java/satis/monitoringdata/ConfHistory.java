/*
 * Configuration history entity whose identity is the embedded ConfHistoryPK, with the new value
 * and who changed it as plain columns. The name, object ID, time and type accessors read and write
 * through that key, so setPk must run first, because the constructor leaves pk null.
 */
package satis.monitoringdata;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.OptimisticLockType;

/**
 * Dynamic update with DIRTY locking makes Hibernate write only changed columns and check their old
 * values in the WHERE clause, with no version column.
 */
@Entity
@org.hibernate.annotations.Entity(dynamicUpdate =true,optimisticLock = OptimisticLockType.DIRTY)
public class ConfHistory {
	

	@Id
	public ConfHistoryPK getPk() {
		return pk;
	}


	public void setPk(ConfHistoryPK pk) {
		this.pk = pk;
	}


	
	public String getValue() {
		return value;
	}


	public void setValue(String value) {
		this.value = value;
	}

	@Transient
	public String getName() {
		return pk.getName();
	}


	public void setName(String name) {
		pk.setName(name);;
	}

	@Transient
	public Long getObjectID() {
		return pk.getObjectID();
	}


	public void setObjectID(Long objectID) {
		pk.setObjectID(objectID);;
	}

	@Transient
	public long getTime() {
		return pk.getTime();
	}


	public void setTime(long time) {
		pk.setTime(time);;
	}

	@Transient
	public int getType() {
		return pk.getType();
	}


	public void setType(int type) {
		pk.setType(type);
	}


	ConfHistoryPK pk;
	String value;

	

	public ConfHistory() {
		super();
	}

	public String getWhochange() {
		return whochange;
	}


	public void setWhochange(String whochange) {
		this.whochange = whochange;
	}


	String whochange;
	
	
	

}
