package satis.faultmanagement;

/**
 * created new Event, Handles it as it must be
 *  A main class in this API, which is used in another parts of API
 */
public interface ServerFaultAPILocal {
	
	/**
	 * Special node status values; they lie apart from the result codes below, so both can share
	 * one int without clashing.
	 */
	int STATUS_CONTRA_NOCONNECTION = -998;
	int STATUS_DB_FAIL = -997;
	int STATUS_THRESHOLD_EXCEEDED = -999;
	
	/**
	 * Result codes: OK is 0 and every failure is negative.
	 */
	int OK = 0;
	int DBERROR = -2;
	int SOMERROR = -3;
	int DATAERROR = -4;

	/**
	 * Create event with given parameters
	 * @param nodeID
	 * @param nodeStatus
	 * @param time
	 * @param sender
	 * @param message
	 * @param category
	 * @param clear
	 * @param isAlarm
	 * @param pollValue
	 * @param teleportID
	 * @param tlprtName
	 * @param coldStart
	 */
	long newEvent(Long nodeID, int nodeStatus, Long time, String sender,
			String message, String category, boolean clear, Boolean isAlarm,
			String pollValue, Long teleportID, String tlprtName, Boolean coldStart);
	
	/**
	 * Like newEvent, but coldStart is a primitive and it adds isLog, isTrap and a user ID string.
	 */
	long newEventExt(Long nodeID, int nodeStatus, Long time, String sender,
			String message, String category, boolean clear, Boolean isAlarm,
			String pollValue, Long teleportID, String tlprtName, boolean coldStart,
			Boolean isLog, Boolean isTrap, String userIDStr);

	boolean clearAlarmsForNode(Long nodeID);
	
	long eventByPoller(String sender, int nodeStatus, int by,
			Long nodeID, String pollValue, String message, String category, 
			boolean clear,long tlprtID);
	
	long eventBySpectrum(Long nodeID, int nodeStatus, String tlprtName,
			String pollValue, String message, Long tlprtID, String category, long ub);
}
