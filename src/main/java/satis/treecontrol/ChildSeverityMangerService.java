package satis.treecontrol;

/**
 * Updates come in three forms: by object id, by corrected logical id, or by object id from which
 * logical ids are first built. The getters only report thread count, call count, total time in
 * milliseconds and queue size; none of them triggers an update.
 */
public interface ChildSeverityMangerService {

	/**
	 * Listen to event pool manager and update child severity 
	 * for one object.
	 * @param nodeId -
	 * 		id that changed
	 */
	public void updateChildSeverityForObject(Long nodeId);
	
	/**
	 * Listen to event pool manager and update child severity
	 * with method updateTotalChildLogicalNodesSeverity(long logicalId)
	 * for one object.
	 * @param nodeId - corrected logical id
	 */
	public void updateChildSeverityForLogical(Long nodeId);

	/**
	 * Listen to event pool manager and create logical id
	 * own for logical nodes. Call
	 * updateChildSeverityForLogical(Long nodeId).
	 * 
	 * @param nodeId - 
	 * 		corrected object
	 */
	public void updateChildSeverityForLogicalByObjectID(Long nodeId);
	
	/**
	 * 
	 * @return
	 * 		true if service is running in other thread.
	 * 
	 * Simple method to synchronization.
	 */
	public boolean IsRunning();
	
	/**
     * Number of the currently executing threads.
     * 
     * Simple method to control how many threads are currently working.
     */
    public int getCurThreadCount();
    
    /**
     * Method for test purposes - number how many times 
     * updateTotalChildLogicalNodesSeverity was called.
     */
    public int getInvokeCount();
    
    /**
     * Get time in milliseconds how long took all invocations for 
     * updateTotalChildLogicalNodesSeverity method(in millisec)
     */
    public long getInvokeTime();
    
    /**
     * Get size of queue. 
     */
    public int getSize();
}
