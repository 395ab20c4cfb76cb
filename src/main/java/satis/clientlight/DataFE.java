/*
 * Interface for fetching poll values by id and node, and for resolving node names to ids.
 */
package satis.clientlight;

import java.util.Vector;

public interface DataFE {
	public Vector<?> getPollValues(long[] ids,long[] nodes);
	public long[] getNodeIDs(String[] names);
}
