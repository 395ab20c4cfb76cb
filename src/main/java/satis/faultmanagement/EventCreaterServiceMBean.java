/*
 * Management interface with one operation that creates an event from node, status, time, sender,
 * message and location details; the operation returns a long and may throw any Exception.
 */
package satis.faultmanagement;

public interface EventCreaterServiceMBean
{
	public long doEventCreater(
		final Long nodeID
	   ,final int nodeStatus
	   ,final Long time
	   ,final String sender
	   ,final String fromIP
	   ,final String message
	   ,final boolean clear
	   ,final Boolean setIsAlarm
	   ,final String pV
	   ,final Long teleportID
	   ,final String teleportName
	   ,final boolean coldStart
	   ,final Boolean isLong
	   ,final Boolean isLog
	   ,final String category)
		throws Exception;
}
