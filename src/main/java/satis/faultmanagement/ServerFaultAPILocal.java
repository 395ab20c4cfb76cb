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
	 * @param severity
	 * @param time
	 * @param who
	 * @param from
	 * @param descr
	 * @param clearing
	 * @param setAlarm
	 * @param pV
	 * @param teleportID
	 * @param teleportName
	 * @param isLong
	 */
	long newEvent(Long nodeID, int severity, Long time, String who,
			String from, String descr, boolean clearing, Boolean setAlarm,
			String pV, Long teleportID, String teleportName, Boolean isLong);
	
	/**
	 * Like newEvent, but it also takes coldStart, isLog and category.
	 */
	long newEventExt(Long nodeID, int severity, Long time, String who,
			String from, String descr, boolean clearing, Boolean setAlarm,
			String pV, Long teleportID, String teleportName, boolean coldStart,
			Boolean isLong, Boolean isLog, String category);

	boolean clearAlarmsForNode(Long nodeID);
	
	long eventByPoller(String contrAddr, int port, int nodeStatus,
			Long node, String sender, String fromIP, String message, 
			boolean clear,long time);
	
	long eventBySpectrum(Long prm, int nodeStatus, String sender,
			String message, String fromIP, Long teleportID, String teleportName, long time);
}
