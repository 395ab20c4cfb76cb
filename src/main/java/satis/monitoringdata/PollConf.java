/*
 * Hibernate entity for one named polling-configuration entry of a PollingParam, holding its value,
 * type and dimension. The composite PollConfPK (id, name) is created in each constructor, so the
 * delegating getId/getName accessors can use pk without a null check. The owning PollingParam is
 * joined lazily on the key's 'id' column and never written through that association.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.OptimisticLockType;

/**
 * Класс используется для хранения данных конфигурации опроса параметра
 */
@Entity
@org.hibernate.annotations.Entity( dynamicUpdate=true,
		optimisticLock=OptimisticLockType.DIRTY
)
public class PollConf implements Serializable {
	private static final long serialVersionUID = 3399784930444288263L;
	String value;
	String type;
	/**
	 * Always non-null after construction. Replacing it through setPk also changes what getId and
	 * getName return.
	 */
	PollConfPK pk;
	PollingParam pollParam;
	String dimension;//Размерность величины

	public PollConf() {
		pk = new PollConfPK();
	}

	public PollConf(Long id, String name) {
		pk = new PollConfPK(id, name);
	}

	@Transient
	public Long getId() {
		return pk.getId();
	}

	public void setId(Long id) {
		pk.setId(id);
	}

	@Transient
	public String getName() {
		return pk.getName();
	}

	public void setName(String name) {
		pk.setName(name);
	}

	@Id
	public PollConfPK getPk() {
		return pk;
	}

	public void setPk(PollConfPK pk) {
		this.pk = pk;
	}

	/**
	 * LAZY returns a proxy, so getPollParam data is loaded only on first access and needs an open
	 * session. insertable and updatable false leave the 'id' column to the key.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="id",insertable=false,updatable=false)
	public PollingParam getPollParam() {
		return pollParam;
	}

	public void setPollParam(PollingParam pollParam) {
		this.pollParam = pollParam;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getDimension() {
		return dimension;
	}
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
	
}
