/*
 * Hibernate entity for one polling period, keyed by (nodeID, refID, startTime) with endTime as its
 * only plain column. selectAllRelation returns a node's periods that overlap a window: endTime >=
 * start and startTime < end. With window 20–30, a period 10–20 is included (20 >= 20, 10 < 30),
 * but a period starting at 30 is not (30 < 30 fails).
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.NamedQueries;
import org.hibernate.annotations.NamedQuery;

@Entity
@NamedQueries(
		{@NamedQuery(name="PollingHistory.selectAllRelation",
		query="select h from PollingHistory h where h.pk.nodeID=:pollID and h.endTime>=:startTime and h.pk.startTime<:endTime order by h.pk.startTime",
		fetchSize=1000,readOnly=true
)})
public class PollingHistory implements Serializable {
	long endTime;
	PollingHistoryPK pk;

	// PollingHistoryPK's no-arg constructor leaves nodeID and refID null and stamps startTime with
	// the current time. They must be set before persisting.
	public PollingHistory() {
		pk = new PollingHistoryPK();
	}

	public PollingHistory(Long nodeID, Long refID, long startTime) {
		pk = new PollingHistoryPK(nodeID, refID, startTime);
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	// The delegating accessors below are @Transient because their values are persisted as columns
	// of the embedded key.
	@Transient
	public Long getNodeID() {
		return pk.getNodeID();
	}

	public void setNodeID(Long nodeID) {
		pk.setNodeID(nodeID);
	}

	@Id
	public PollingHistoryPK getPk() {
		return pk;
	}

	public void setPk(PollingHistoryPK pk) {
		this.pk = pk;
	}

	@Transient
	public Long getRefID() {
		return pk.getRefID();
	}

	public void setRefID(Long refID) {
		pk.setRefID(refID);
	}

	@Transient
	public long getStartTime() {
		return pk.getStartTime();
	}

	public void setStartTime(long startTime) {
		pk.setStartTime(startTime);
	}
}
