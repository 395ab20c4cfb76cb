package satis.clientfe;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Read access to pool data. Methods are keyed by one pool item id, except the overloads below that
 * take a Vector of var names or a Long[] of var ids.
 */
public interface PoolBeanFE {

	public abstract Hashtable<?, ?> getPollName(Long poolItem);

	/**
	 * Overloaded by getTimeInterval(Vector), which looks values up by var name instead of by pool
	 * item.
	 */
	public abstract Hashtable<?, ?> getTimeInterval(Long poolItem);

	public abstract Hashtable<?, ?> getLastDayData(Long poolItem);


	/**
	 * Get Data for poll from-to states and aggregated as hashtable.
	 * @param poolItem and interval of polling
	 * @return hashtable, key=Data(long) value = Hashtable <VarID, Value>
	 */

	public abstract Hashtable<?, ?> getDataForInterval(Long poolItem,
			long sTime, long endTime);

	/**
	 * Get TypeId (VarId) from Pools and return this type
	 */
	public abstract String getPollType(Long poolItem);

	/**
	 * @return Hashtable <VarId: VarValue>
	 */
	public abstract Hashtable<?, ?> getLastPoll(Long poolItem);

	/**
	 * Get Poll(VarID) by parent(VarID)
	 * @return Hashtable <VarID, String(VarName)>
	 */
	public abstract Hashtable<?, ?> getPollNameByParentID(Long poolItem);

	/**
	 * Get Data for poll from-to states and aggregated as hashtable.
	 * @param poolItem and interval of polling
	 * @return hashtable, key=Data(long) value = Hashtable <VarID, Value>
	 */

	public abstract Hashtable<?, ?> getDataForIntervalAll(Long poolItem,
			long sTime, long endTime);

	/**
	 * All Data for this pool
	 * @return Hashtable <VarId: Hashtable <POLL_DATE, VarValue>>
	 */
	public abstract Hashtable<?, ?> getLastDayDataAll(Long poolItem);

	public abstract Hashtable<?, ?> getLogicalPollName(Long poolItem);

	/**
	 * Get Poll Name as LogicalNodeBasic
	 * @return Hashtable <VarId: String(VarName)> 
	 */
	public abstract Hashtable<?, ?> getLogicalPollNameBasic(Long poolItem);

	/**
	 * get TimeInterval from pools
	 * @param pool Vector (VarName) - get Value
	 * @return Hashtable <VarId: Hashtable:<low: String(LowTime), 
	 * high: String(HighTime), avg: String(Avg)>>
	 */
	public abstract Hashtable<?, ?> getTimeInterval(Vector<?> pool);

	/**
	 * Aggregated form of getStatesHistory. Both take a single object id and a start and end date as
	 * long values.
	 */
	public abstract Collection<?> getStatesHistoryAggregated(Long objectID,
			long sDate, long eDate);

	public abstract Collection<?> getStatesHistory(Long objectID, long sDate,
			long eDate);

	/**
	 * The Conf methods below take an explicit array of var ids instead of a pool item.
	 */
	public abstract Hashtable<?, ?> getConfPollName(Long poolItem);
	
	/**
	 * Get Data for Confpoll from-to states and aggregated as hashtable.
	 * @param vars and interval of polling
	 * @return hashtable, key=Data(long) value = Hashtable <VarID, Value>
	 */
	public abstract Hashtable<?, ?> getPollConfDataForInterval(Long[] vars,
			long sDate, long eDate);
	
	/**
	 * All Data for these varIDs
	 * @return Hashtable <VarId: Hashtable <POLL_DATE, VarValue>>
	 */
	public abstract Hashtable<?, ?> getLastDayDataConf(Long[] vars);


}
