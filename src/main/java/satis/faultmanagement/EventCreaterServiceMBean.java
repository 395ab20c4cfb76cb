package satis.faultmanagement;

/**
 * Under the JMX naming convention, a class EventCreaterService implementing this interface exposes
 * doEventCreater as a management operation.
 */
public interface EventCreaterServiceMBean
{
	public long doEventCreater(
		final Long nodeID
	   ,final int status
	   ,final Long time
	   ,final String sender
	   ,final String host
	   ,final String message
	   ,final boolean isAlarm
	   ,final Boolean isUp
	   ,final String category
	   ,final Long locationID
	   ,final String locationName
	   ,final boolean isStatusUpdate
	   ,final Boolean isNotMajorSignificance
	   ,final Boolean isVirtualNode
	   ,final String description)
		throws Exception;
}
