/*
 * Hibernate entity holding how an event state is presented and reported: severity, category,
 * message, alarm, trap and e-mail flags, keyed by the composite StatesPK (type, status, node,
 * paramName). Rows with node 0 act as defaults for all nodes. findStateForNode matches node-level
 * rows (paramName a single space), and findStateForParam also includes node-0 rows for the
 * parameter type. Both queries sort node descending, so with positive node ids a node-specific row
 * comes before the node-0 default. Updates use dynamic, dirty-checked optimistic locking.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;
import org.hibernate.annotations.OptimisticLockType;

/**
 * Содержит данные о "состояниях", тегах для событий
 */

@Entity
@org.hibernate.annotations.Entity( dynamicUpdate=true,
		optimisticLock=OptimisticLockType.DIRTY
)
@NamedQueries({
		// Ordering by node DESC, then paramName DESC, puts the most specific match first; callers
		// can take the first result as the one that applies.
		@NamedQuery(name="States.findStateForNode",
				query="select n from States n where n.pk.type=:type and n.pk.status=:status and (n.pk.node=0 or n.pk.node=:node) and n.pk.paramName=' ' ORDER BY n.pk.node DESC, n.pk.paramName DESC"
		),@NamedQuery(name="States.findStateForParam",
		query="select n from States n where (n.pk.type=:paramType and n.pk.status=:status and n.pk.node=0) or (n.pk.type=:type and n.pk.status=:status and (n.pk.node=0 or n.pk.node=:node) and n.pk.paramName=:paramName) ORDER BY n.pk.node DESC, n.pk.paramName DESC"
)})
public class States implements Serializable,Cloneable {
	private static final long serialVersionUID = -5731749016841510955L;
	private int severity;
	private String category;
	private String message;
	private String description;
	// These flags and trapStatus are wrapper types, so they stay null when the column is NULL
	// rather than defaulting to false or 0.
	private Boolean isAlarm;
	private Boolean isLong;
	private String trap;
	private Boolean isLocTrap;
	private Boolean isRemTrap;
	private Boolean isEmail;
	private Integer trapStatus;
	// Created in each constructor; type, status, node and paramName are all read and written
	// through it.
	StatesPK pk;

	public Boolean getIsLong() {
		return isLong;
	}

	public void setIsLong(Boolean isLong) {
		this.isLong = isLong;
	}

	public States() {
		pk = new StatesPK();
	}

	public States(int type, int status, Long node) {
		pk = new StatesPK(type, status, node);
	}

	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Boolean getIsAlarm() {
		return isAlarm;
	}
	public void setIsAlarm(Boolean isAlarm) {
		this.isAlarm = isAlarm;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	// @Transient because node, status, type and paramName are already persisted as columns of the
	// embedded key.
	@Transient
	public Long getNode() {
		return pk.getNode();
	}
	public void setNode(Long node) {
		pk.setNode(node);
	}
	@Id
	public StatesPK getPk() {
		return pk;
	}
	public void setPk(StatesPK pk) {
		this.pk = pk;
	}
	public int getSeverity() {
		return severity;
	}
	public void setSeverity(int severity) {
		this.severity = severity;
	}
	@Transient
	public int getStatus() {
		return pk.getStatus();
	}
	public void setStatus(int status) {
		pk.setStatus(status);
	}
	@Transient
	public int getType() {
		return pk.getType();
	}
	public void setType(int type) {
		pk.setType(type);
	}
	@Transient
	public String getParamName() {
		return pk.getParamName();
	}
	public void setParamName(String paramName) {
		pk.setParamName(paramName);
	}
	// Shallow copy: the clone shares the same StatesPK object, so setStatus, setType, setNode or
	// setParamName on the clone also changes the original's key. Because the class implements
	// Cloneable, super.clone() does not throw here.
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getTrap() {
		return trap;
	}
	public void setTrap(String trap) {
		this.trap = trap;
	}
	public Integer getTrapStatus() {
		return trapStatus;
	}
	public void setTrapStatus(Integer trapStatus) {
		this.trapStatus = trapStatus;
	}
	public Boolean getIsLocTrap() {
		return isLocTrap;
	}
	public void setIsLocTrap(Boolean isLocTrap) {
		this.isLocTrap = isLocTrap;
	}
	public Boolean getIsRemTrap() {
		return isRemTrap;
	}
	public void setIsRemTrap(Boolean isRemTrap) {
		this.isRemTrap = isRemTrap;
	}

	public Boolean getIsEmail() {
		return isEmail;
	}

	public void setIsEmail(Boolean isEmail) {
		this.isEmail = isEmail;
	}
}
