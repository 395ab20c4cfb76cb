/*
 * Plain holder pairing an event to insert with alarms to close, update or insert, plus node and
 * timing values.
 */
package satis.faultmanagement;

import satis.monitoringdata.Alarms;
import satis.monitoringdata.Events;

public class EventDBTask {


	Events toInserEvent=null;
	Alarms toCloseAlarm=null;
	Alarms toUpdateAlarm=null;
	Alarms toInsertAlarm=null;
	Long nodeid=null;
	int severity;
	int status;
	int state;
	int prevsate;
	Long time;	
	Integer active = null;
}
