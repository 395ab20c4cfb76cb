/*
 * Declares the client-side fault operations. They read alarms and events (all of them, per node,
 * the latest N, or filtered), count filtered events, read and write state vectors per type or per
 * node, list parameter names, and clear alarms singly or as a list. Events travel as Event
 * objects, and the state methods report failure through the checked FaultException.
 */
package satis.clientfe;

import java.util.List;
import java.util.Vector;

public interface ClientFaultAPI {
	/**
	 * Direction constants, 1 and 0, whose int type matches the order parameter of
	 * getFilteredEvents.
	 */
	public static final int DESCEND = 1;
	public static final int ASCEND = 0;

	public List<Event> getAlarms(); 
	public List<Event> getAlarmsForNode(Long id);
	public List<Event> getAllEvents();
	public List<Event> getLastEvents(long count);
	public List<Event> getLastEventsForNode(long count, Long id); 
	/**
	 * Takes the same filter arguments as countFilteredEvents, plus eventsCount, order and
	 * lastevent. The time bounds and active are boxed, so callers can pass null for them.
	 */
	public List<Event> getFilteredEvents(long eventsCount,
			List<Long> nodes,
			List<Integer> severity,final List<Integer> statuses,	
			final Long startTime,final Long endTime,final Boolean active,final int order,final Long lastevent);
	public int countFilteredEvents(List<Long> nodes,
			List<Integer> severity,final List<Integer> statuses,	
			final Long startTime,final Long endTime,final Boolean active);
	public Vector<?> getStatesForType(final int type,final String filter) throws FaultException;
	public Vector<?> getStatesForNode(final Long nodeId,final String filter) throws FaultException;
	public void setStatesForType(Vector<?> v,final int type,final String filter) throws FaultException;
	public void setStatesForNode(Vector<?> v,final Long nodeId,final int type,final String filter) throws FaultException;
	public Object getParamNames(int type);
	/**
	 * Clearing accepts an Event, a node, severity and parameter triple, or a list of Events, and
	 * each form returns a String.
	 */
	public String clearAlarm(Event alarmInfo);
	public String clearAlarm(Long nodeId, int severity, String paramName);
	public String clearAlarms(List<Event> alarmInfos);
}
