/*
 * Holds a started flag and wraps one-off event creation. doEventCreater builds an EventCreater
 * from all its arguments, runs startCreater and returns that result as a long. It does not read
 * the flag, which only start, stop and setStarted change.
 */
package satis.faultmanagement;

/**
  * Event Management
  * Stop/Start management for the event creater.
  */
public class EventCreaterService implements EventCreaterServiceMBean {
	public boolean isStarted = false;

	public void start () {
		this.isStarted = true;
	}

	public boolean isStarted () {
		return this.isStarted;
	}


	public void setStarted (boolean isStarted) {
		this.isStarted = isStarted;
	}

	public void stop () {
		this.isStarted = false;
	}

	public long doEventCreater (Long nodeID, int nodeStatus, Long time, String sender, String fromIP, 
			String message, boolean clear, Boolean setIsAlarm, String pV, Long teleportID, String teleportName, 
			boolean coldStart, Boolean isLong, Boolean isLog, String category) throws Exception{

		// One-element arrays carry the result and any caught exception out of the try block. A
		// failure is printed and then rethrown unchanged to the caller.
		Long res[] = {new Long(0)};
		Exception e[] = {null,};

		try {
			EventCreater creater = new EventCreater(nodeID,nodeStatus,time,sender,fromIP,
					message,clear,setIsAlarm,pV,teleportID,teleportName,
					coldStart,isLong,isLog,category);
			res[0] = new Long(creater.startCreater()); 
		}catch (Exception e1) {
			e1.printStackTrace();
			e[0] = e1;
		}
		if (e[0] != null) throw e[0];
		return res[0].longValue();
	}
}
