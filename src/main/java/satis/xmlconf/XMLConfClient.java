/*
 * Contract for fetching, updating and seeding default configuration data by object id.
 */
package satis.xmlconf;

import java.util.Hashtable;

public interface XMLConfClient {
	public Datas getConf (Long id, String connectionName);
	public void updateData(Long id, Hashtable<?,?> parameters);
	public void insertDefault(Long id);
}
