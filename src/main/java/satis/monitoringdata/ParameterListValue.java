/*
 * Hibernate entity for one string value of a ParametersList, keyed by a composite
 * ParameterListValuePK. The owning list is joined on the 'id' column with insertable and updatable
 * false, so setList never writes that column.
 */
package satis.monitoringdata;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.OptimisticLockType;

@Entity
@org.hibernate.annotations.Entity( dynamicUpdate=true,
		optimisticLock=OptimisticLockType.DIRTY
)
public class ParameterListValue {
	ParameterListValuePK pk;
	String value;
	ParametersList list;
	
	@Id
	public ParameterListValuePK getPk() {
		return pk;
	}

	public void setPk(ParameterListValuePK pk) {
		this.pk = pk;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@ManyToOne
	@JoinColumn(name="id",updatable=false,insertable=false)
	public ParametersList getList() {
		return list;
	}

	public void setList(ParametersList list) {
		this.list = list;
	}
	
}
