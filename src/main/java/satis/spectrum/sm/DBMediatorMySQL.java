/*
 * MySQL-specific implementation of the mediator's queries over the configuration tables
 * (SystemConf, LogicalNodes, PollingParam, PollConf, LogicalRoles, ObjectTable) and the
 * noisepoints, faultspectrums, lastcarriers and PollData tables. Reads run literal SQL on a
 * caller-supplied Statement and either walk the ResultSet directly, collect rows into maps or
 * lists, or pass each row to a ResultSetListener. Writes build a list of Object[] parameter rows,
 * each ordered to match the placeholders of one prepared query, and hand it to
 * executePreparedStatement. Callers own the Statement and Connection, which are never closed here;
 * only the ResultSets opened here are closed, and a failure to close one is printed rather than
 * thrown.
 */
package satis.spectrum.sm;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBMediatorMySQL extends DBMediatorAbstract {
	@Override
	public HashMap<Long,HashMap<String,String>> getChildrenParameters(final Statement st, final Long parentID, final String names[]) throws SQLException {
		final HashMap<Long,HashMap<String,String>> confs = new HashMap<Long,HashMap<String,String>>();
		final StringBuffer query = new StringBuffer();
		query.append("SELECT b.LogicalID, a.Name, a.Value FROM SystemConf a, LogicalNodes b WHERE b.ParentID=" + parentID + " AND a.id=b.NodeID");
		if (names!=null&&names.length>0) {
			query.append(" AND (");
			for (int i=0;i<names.length;i++) {
				query.append("a.Name='" + escapeLiteral(names[i]) + "'");
				if (i!=names.length-1) query.append(" OR ");
			}
			query.append(")");
		}
		listResultSet(st,query.toString(),new ResultSetListener() {
			@Override
			public void next(final String row[]) {
				final Long id=Long.valueOf(row[0]);
				// Creates the map the first time an id appears, so that a later row with the same
				// id and name overwrites the earlier value.
				if (!confs.containsKey(id)) {
					final HashMap<String,String> conf=new HashMap<String, String>();
					confs.put(id,conf);
				}
				if (confs.containsKey(id)) {
					final HashMap<String,String> conf=confs.get(id);
					conf.put(row[1],row[2]);
				}
			}
		});
		return confs;
	}
	@Override
	public HashMap<String,HashMap<String,String>> getPollParam(final Statement st, final Long objectID, final String names[]) throws SQLException {
		final HashMap<String,HashMap<String,String>> parameters=new HashMap<String,HashMap<String,String>>();
		final StringBuffer query = new StringBuffer();
		query.append("SELECT a.Name, b.ID, b.Name, b.Value FROM PollingParam a, PollConf b WHERE a.ParentID="+objectID);
		if (names!=null&&names.length>0) {
			query.append(" AND ");
			// Parentheses are needed only for two or more names, so that the OR chain does not
			// swallow the join condition appended after it.
			if (names.length>1) query.append("(");
			for (int i=0;i<names.length;i++) {
				query.append("a.Name='"+escapeLiteral(names[i])+"'");
				if (i!=names.length-1) query.append(" OR ");
			}
			if (names.length>1) query.append(")");
		}
		// Appended after the name filter, so this join applies whether or not names were given.
		query.append (" AND b.id=a.NodeID");
		ResultSet rs = null;
		try {
			rs = st.executeQuery(query.toString());
			while (rs.next()) {
				final String pollName=rs.getString(1);
				HashMap<String,String> conf=parameters.get(pollName);
				if (conf==null) {
					conf=new HashMap<String,String>();
					conf.put("polling_param_id",rs.getString(2));
					parameters.put(pollName,conf);
				}
				conf.put(rs.getString(3),rs.getString(4));
			}
			return parameters;
		} catch (final SQLException Exc) {
			throw Exc;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (final SQLException Exc) {
					Exc.printStackTrace();
				}
			}
		}
	}
	@Override
	public void updateParameters(final Connection conn, final Long id, final String parameters[][]) throws SQLException {
		final String query="UPDATE SystemConf SET Value=? WHERE id="+id+" AND Name=?";
		final ArrayList<Object[]> list=new ArrayList<Object[]>(parameters.length);
		for (int i=0;i<parameters.length;i++) {
			list.add(new Object[] {parameters[i][1],parameters[i][0]});
		}
		executePreparedStatement(conn,query,list);
	}
	/*
	TABLE noisepoints
    ('BandID', 'Freq', 'Sign')
    */
	@Override
	public int getNoisePointCount(final Statement st, final Long sectionID, final Double minFr, final Double maxFr) throws SQLException {
		// Stays 0 when the query yields no row.
		int count=0;
		ResultSet rs = null;
		try {
			String query;
			// Filtering by range needs both bounds; if either is null the whole band is counted.
			// Bounds are inclusive on both ends.
			if (minFr!=null&&maxFr!=null) query="SELECT count(*) FROM noisepoints WHERE bandid="+sectionID+" AND freq>="+minFr+" AND freq<="+maxFr;
			else query="SELECT count(*) FROM noisepoints WHERE bandid="+sectionID;
			rs = st.executeQuery(query);
			if (rs.next()) count=rs.getInt(1);
		} catch (final SQLException Exc) {
			throw Exc;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (final SQLException Exc) {
					Exc.printStackTrace();
				}
			}
		}
		return count;
	}
	@Override
	public void readNoisePoints(final Statement st, final Long sectionID, final double freq[], final double sign[], final Double minFr, final Double maxFr) throws SQLException {
		int i=0;
		ResultSet rs = null;
		try {
			String query;
			if (minFr!=null&&maxFr!=null)
				query="SELECT freq, sign FROM noisepoints WHERE bandid="+sectionID+" AND freq>="+minFr+" AND freq<="+maxFr+" ORDER BY freq";
			else
				query="SELECT freq, sign FROM noisepoints WHERE bandid="+sectionID+" ORDER BY freq";
			rs = st.executeQuery(query);
			while (rs.next()) {
				freq[i]=rs.getDouble(1);
				sign[i++]=rs.getDouble(2);
			}
		} catch (final SQLException Exc) {
			throw Exc;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (final SQLException Exc) {
					Exc.printStackTrace();
				}
			}
		}
	}
	@Override
	public void updateNoisePoints(final Connection conn, final Long sectionID, final double freq[], final double sign[], final double noise_freq[], final double noise_sign[]) throws SQLException {
		// Only points whose frequency is in both freq and noise_freq are updated. For example,
		// with freq={10,20} and noise_freq={20,30}, only the 20 row gets Sign=sign[1], and
		// noise_sign[0] is set to the same value.
		final String query="UPDATE noisepoints SET Sign=? WHERE BandID="+sectionID.longValue()+" AND Freq=?";
		final ArrayList<Object[]> list=new ArrayList<Object[]>();
		for (int i=0;i<freq.length;i++) {
			for (int j=0;j<noise_freq.length;j++) {
				// Frequencies are matched by exact double equality, and only the first matching
				// index in noise_freq is used.
				if (noise_freq[j]==freq[i]) {
					// Values are bound as Float, Sign then Freq, to follow the placeholder order.
					list.add(new Object[] {Float.valueOf((float) sign[i]),Float.valueOf((float) freq[i])});
					if (noise_sign!=null) noise_sign[j]=sign[i];
					break;
				}
			}
		}
		executePreparedStatement(conn,query,list);
	}
	@Override
	public void insertNoisePoints(final Connection conn, final Long sectionID, final double freq[], final double sign[]) throws SQLException {
		// Returns without touching the database for null or empty input.
		if (freq==null||sign==null||freq.length<=0||sign.length<=0) return;
		final String query="INSERT INTO noisepoints(BandID,Freq,Sign) VALUES("+sectionID+",?,?)";
		final ArrayList<Object[]> list=new ArrayList<Object[]>(freq.length);
		// Pairs beyond the shorter of the two arrays are dropped, so freq={1,2,3} with sign={5,6}
		// inserts two rows.
		final int len=Math.min(freq.length,sign.length);
		for (int i=0;i<len;i++) {
			list.add(new Object[] {Float.valueOf((float) freq[i]),Float.valueOf((float) sign[i])});
		}
		executePreparedStatement(conn,query,list);
	}
	@Override
	public void removeNoisePoints(final Connection conn, final Long sectionID, final double freq[]) throws SQLException {
		if (freq==null||freq.length<=0) return;
		// Deletes one row per frequency, matched on the Float-narrowed value as it was written by
		// insertNoisePoints.
		final String query="DELETE FROM noisepoints WHERE BandID="+sectionID+" AND Freq=?";
		final ArrayList<Object[]> list=new ArrayList<Object[]>(freq.length);
		for (int i=0;i<freq.length;i++) {
			list.add(new Object[] {Float.valueOf((float) freq[i])});
		}
		executePreparedStatement(conn,query,list);
	}
	@Override
	public void removeNoisePoints(final Statement st, final Long sectionID) throws SQLException {
		// Removes every noise point of the band, with no frequency filter.
		st.execute("DELETE FROM noisepoints WHERE BandID="+sectionID);
	}
	@Override
	public void saveFaultSpectrum(final Connection conn, final Long logicalTransponderID, final Long sectionID, final Long bandID, final double time, final double minFr, final double maxFr, final Noise noise, final byte spectr[], final byte mask[], final List<Region> faultRegions) throws SQLException {
		// Writes a single row. Noise coefficients 0 to 3 go into a0..a3, and the region list is
		// stored through SystemUtil.getObject.
		final String query="INSERT INTO faultspectrums(Time,NodeID,sectionid,bandid,MinFr,MaxFr,Spectrum,mask,a0,a1,a2,a3,regions) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
		final ArrayList<Object[]> list=new ArrayList<Object[]>(1);
		list.add(new Object[] {Double.valueOf(time), logicalTransponderID, sectionID, bandID, Double.valueOf(minFr), Double.valueOf(maxFr), spectr, mask, Double.valueOf(noise.getKoef(0)), Double.valueOf(noise.getKoef(1)), Double.valueOf(noise.getKoef(2)), Double.valueOf(noise.getKoef(3)),SystemUtil.getObject(faultRegions)});
		executePreparedStatement(conn,query,list);
	}
	/**Returns fault spectrum of specified transponder, or null if there is none.<br>
	 * Returns: double maxFr, minFr, a0, a1, a2, a3; byte spectrum[], byte regions[]; long sectionID, bandID; byte mask[]
	 */
	@Override
	public Object[] getFaultSpectrum(final Statement st, final Long transponderID, final long time) throws SQLException {
		// Stays null when no row matches the time and node.
		Object parameters[]=null;
		ResultSet rs = null;
		try {
			final String query="SELECT maxfr,minfr,a0,a1,a2,a3,spectrum,regions,sectionid,bandid,mask FROM faultspectrums WHERE time="+time+" "+"AND nodeid="+transponderID;
			rs = st.executeQuery(query);
			if (rs.next()) {
				parameters=new Object[rs.getMetaData().getColumnCount()];
				int pos=0;
				// The index expression is evaluated before the right side, so pos is already
				// incremented when getDouble(pos) runs. parameters[0] therefore holds column 1,
				// and the array index always trails the 1-based column by one.
				parameters[pos++]=Double.valueOf(rs.getDouble(pos));
				parameters[pos++]=Double.valueOf(rs.getDouble(pos));
				parameters[pos++]=Double.valueOf(rs.getDouble(pos));
				parameters[pos++]=Double.valueOf(rs.getDouble(pos));
				parameters[pos++]=Double.valueOf(rs.getDouble(pos));
				parameters[pos++]=Double.valueOf(rs.getDouble(pos));
				// Here pos is 6, so column 7 (spectrum) is read. Because the assignment inside the
				// branch does the increment, pos+1 is used to reach the current column.
				Blob blob=rs.getBlob(pos+1);
				if (blob!=null) {
					final byte[] bytes=new byte[(int) blob.length()];
					try {
						readBlob(blob,bytes);
					} catch (final IOException exc) {
						exc.printStackTrace();
						throw new SQLException(exc.getMessage());
					}
					parameters[pos++]=bytes;
				} else parameters[pos++]=null;
				// pos is 7, so this reads column 8 (regions) into parameters[7].
				blob=rs.getBlob(pos+1);
				if (blob!=null) {
					final byte[] bytes=new byte[(int) blob.length()];
					try {
						readBlob(blob,bytes);
					} catch (final IOException exc) {
						exc.printStackTrace();
						throw new SQLException(exc.getMessage());
					}
					parameters[pos++]=bytes;
				} else parameters[pos++]=null;
				// Same trailing-index pattern: parameters[8] gets column 9 (sectionid) and
				// parameters[9] gets column 10 (bandid).
				parameters[pos++]=Long.valueOf(rs.getLong(pos));
				parameters[pos++]=Long.valueOf(rs.getLong(pos));
				// Column 11 (mask) goes into parameters[10], filling the array whose size came
				// from the column count.
				blob=rs.getBlob(pos+1);
				if (blob!=null) {
					final byte[] bytes=new byte[(int) blob.length()];
					try {
						readBlob(blob,bytes);
					} catch (final IOException exc) {
						exc.printStackTrace();
						throw new SQLException(exc.getMessage());
					}
					parameters[pos++]=bytes;
				} else parameters[pos++]=null;
			}
		} catch (final SQLException exc) {
			throw exc;
		} finally {
			if (rs!=null) {
				try {
					rs.close();
				} catch (final SQLException exc) {
					exc.printStackTrace();
				}
			}
		}
		return parameters;
	}
	@Override
	public void deleteOldFaultSpectrums(final Statement st, final Long logicalTransponderID, final long maxTime) {
		try {
			st.executeUpdate("DELETE FROM faultspectrums WHERE NodeID="+logicalTransponderID+" AND Time<"+maxTime);
		} catch (final SQLException Exc) {
			Exc.printStackTrace();
		}
	}
	@Override
	public void clearTransponderData(final Statement st, final Long transponderID) {
		try {
			st.execute("DELETE FROM faultspectrums WHERE nodeid="+transponderID);
		} catch (final SQLException Exc) {
			Exc.printStackTrace();
		}
	}
	@Override
	public void getCarriersPollConf(final Statement st, final Long bandID, final ResultSetListener listener) throws SQLException {
		// Finds section carriers whose SystemConf 'bandid' equals bandID, then their polling
		// parameters and each parameter's PollConf name/value. The listener gets one row per
		// configuration value.
		final String query="SELECT a.id, b.NodeID, b.Name, c.Name, c.Value FROM SystemConf a, PollingParam b, PollConf c WHERE a.Name='bandid' AND a.Value='"+bandID+"' AND b.ParentID=a.id AND c.id=b.NodeID";
		listResultSet(st,query,listener);
	}
	@Override
	public void insertLastCarriers(final Connection conn, final List<Object[]> list) throws SQLException {
		String query=
			"UPDATE lastcarriers set time=?,num=?,numok=?,signalnoise=?,signalnoisestatus=?,"+
			"carriersignalstatus=?,bandwidth=?,bandwidthstatus=?,carrierfreq=?,carrierfreqstatus=?,"+
			"errorrate=?,errorratestatus=?,deltacarriersignal=?,deltabandwidth=?,deltacarrierfreq=?,"+
			"hindrancestatus=?,bandwidthratestatus=?,carrierfreqratestatus=?"+
			" WHERE id=?";
		final int updates[]=executePreparedStatement(conn,query,list);
		if (updates!=null) {
			final List<Object[]> inserts=new ArrayList<Object[]>();
			//Если какой-то update-запрос не сработал, то нужно буде выполнить для него insert
			for (int i=0;i<updates.length;i++) if (updates[i]==0) inserts.add(list.get(i));
			if (inserts.size()>0) {
				query=
					"INSERT INTO lastcarriers(time,num,numok,signalnoise,signalnoisestatus,"+
					"carriersignalstatus,bandwidth,bandwidthstatus,carrierfreq,carrierfreqstatus,"+
					"errorrate,errorratestatus,deltacarriersignal,deltabandwidth,deltacarrierfreq,"+
					"hindrancestatus,bandwidthratestatus,carrierfreqratestatus,id)"+
					" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				executePreparedStatement(conn,query,inserts);
			}
		}
	}
	@Override
	public void clearLastCarriers(final Connection conn, final List<Long> ids) throws SQLException {
		// One timestamp is shared by every id in the call, so all cleared rows get the same time.
		final Long time=Long.valueOf(System.currentTimeMillis());
		final List<Object[]> args=new ArrayList<Object[]>();
		for (final Long id:ids) args.add(new Object[] {time,id});
		// Resets every status column to 0 but keeps the measured values.
		final String query="UPDATE lastcarriers set time=?,signalnoisestatus=0,carriersignalstatus=0,bandwidthstatus=0,carrierfreqstatus=0,errorratestatus=0,hindrancestatus=0,bandwidthratestatus=0,carrierfreqratestatus=0 WHERE id=?";
		executePreparedStatement(conn,query,args);
	}
	@Override
	public void updateLastPollData(final Connection conn, final List<Object[]> list) throws SQLException {
		// Each row is {time, status, lastpoll, severity, nodeid}, in placeholder order.
		final String query="UPDATE PollingParam SET time=?, status=?, lastpoll=?, severity=? WHERE nodeid=?";
		executePreparedStatement(conn,query,list);
	}
	@Override
	public void insertPollData(final Connection conn, final List<Object[]> list) throws SQLException {
		// Each row is {id, time, value, status}.
		final String query="INSERT INTO PollData(id, time, value, status) VALUES(?,?,?,?)";
		executePreparedStatement(conn,query,list);
	}
	@Override
	public void updateConf(final Connection conn, final List<Object[]> list) throws SQLException {
		// Each row is {value, id, name}. The order differs from updateParameters, which builds its
		// own pairs.
		final String query="UPDATE SystemConf SET value=? where id=? and name=?";
		executePreparedStatement(conn,query,list);
	}
	@Override
	public ArrayList<Long> getSectionsByTransponder(final Statement st, final Long logicalTransponderID, final String groupName) throws SQLException {
		final ArrayList<Long> sections=new ArrayList<Long>();
		String query=null;
		if (groupName.equals("root"))
			query="SELECT l.LogicalID FROM LogicalNodes l, SystemConf a, SystemConf b WHERE a.Name='tid' AND a.Value='"+logicalTransponderID+"' AND b.id=a.id AND b.Name='Active' AND b.Value='0' AND l.NodeID=b.id";
		else
			query="SELECT l.LogicalID FROM LogicalNodes l, LogicalRoles r,SystemConf a, SystemConf b WHERE a.Name='tid' AND a.Value='"+logicalTransponderID+"' AND b.id=a.id AND b.Name='Active' AND b.Value='0' AND l.NodeID=b.id and l.logicalid=r.logicalid and r.groupname='"+escapeLiteral(groupName)+"'";
		listResultSet(st,query,new ResultSetListener() {
			@Override
			public void next(final String row[]) {
				sections.add(Long.valueOf(row[0]));
			}
		});
		return sections;
	}
	@Override
	public ArrayList<Long> getSectionCarriersByBand(final Statement st, final Long bandID, final String groupName) throws SQLException {
		final ArrayList<Long> sectionCarriers=new ArrayList<Long>();
		String query=null;
		// The "root" group sees every carrier with this bandid. Other groups are limited to
		// SystemConf ids listed in LogicalRoles for that group.
		if (groupName.equals("root")) query="SELECT id FROM SystemConf WHERE Name='bandid' AND Value='"+bandID+"'";
		else query="SELECT s.id FROM SystemConf s,LogicalRoles l WHERE s.Name='bandid' AND s.Value='"+bandID+"' and l.logicalid=s.id and l.groupName='"+escapeLiteral(groupName)+"'";
		listResultSet(st,query,new ResultSetListener() {
			@Override
			public void next(final String row[]) {
				sectionCarriers.add(Long.valueOf(row[0]));
			}
		});
		return sectionCarriers;
	}
	@Override
	public ArrayList<Long> getLogicalSectionCarriersByBand(final Statement st, final Long bandID) throws SQLException {
		final ArrayList<Long> sectionCarriers=new ArrayList<Long>();
		// Unlike getSectionCarriersByBand, which returns SystemConf ids, this maps the same
		// carriers to their LogicalNodes LogicalID.
		final String query="SELECT b.LogicalID FROM SystemConf a, LogicalNodes b WHERE a.Name='bandid' AND a.Value='"+bandID+"' AND b.NodeID=a.id";
		listResultSet(st,query,new ResultSetListener() {
			@Override
			public void next(final String row[]) {
				sectionCarriers.add(Long.valueOf(row[0]));
			}
		});
		return sectionCarriers;
	}
	@Override
	public void getCarriersConfByBand(final Statement st, final Long bandID, final ResultSetListener listener) throws SQLException {
		// Each row pairs a carrier (L1/O1) with its parent object (L2/O2), plus one configuration
		// entry taken either from the carrier's own conf or from the parent's. Ordering by parent,
		// carrier and conf id keeps all rows of one carrier together, so a listener can detect
		// group boundaries by comparing consecutive ids.
		final String query=
			"SELECT L2.NodeID, L1.NodeID, O2.Name, O1.Name, C1.Name, C1.Value FROM "+
			"SystemConf C2, ObjectTable O1, LogicalNodes L1, LogicalNodes L2, ObjectTable O2, SystemConf C1 "+
			"WHERE C2.Name='bandid' AND C2.Value='"+bandID+"' AND O1.NodeID=C2.id AND L1.NodeID= O1.NodeID AND "+
			"L2.LogicalID=L1.ParentID AND O2.NodeID=L2.NodeID AND (C1.id=C2.id OR C1.id=O2.NodeID)"+
			"ORDER By L2.NodeID, L1.NodeID, C1.id";
		listResultSet(st,query,listener);
	}
	@Override
	public HashMap<Long,String> getNodesByKeyAndID(final Statement st, final String key, final Long id, final String additionalParameter) throws SQLException {
		final HashMap<Long,String> carriers=new HashMap<Long,String>();
		// additionalParameter is used as a column name of LogicalNodes, quoted with backquotes
		// that are doubled inside. A null becomes the column name "null". Duplicate LogicalIDs
		// keep the last value.
		final String query="SELECT l.LogicalID, l.`"+String.valueOf(additionalParameter).replace("`","``")+"` "+"FROM "+"LogicalNodes"+" l, "+"SystemConf"+" c "+"WHERE c.Name='"+escapeLiteral(key)+"' AND c.Value='"+id+"' AND l.NodeID=c.id";
		listResultSet(st,query,new ResultSetListener() {
			@Override
			public void next(final String row[]) {
				carriers.put(Long.valueOf(row[0]),row[1]);
			}
		});
		return carriers;
	}
	@Override
	public void getAllCarriersByBand(final Statement st, final Long bandID, final ResultSetListener listener) throws SQLException {
		// Goes from the band to its parent's 'tid' value, then lists the logical nodes whose
		// ParentID equals that value, with each node's rxfrequency.
		final String query="SELECT l.LogicalID, c2.Value FROM LogicalNodes l, LogicalNodes s, SystemConf c1,  SystemConf c2 WHERE s.LogicalID="+bandID+" AND c1.id=s.ParentID AND c1.Name='tid' "+"AND l.ParentID=c1.Value AND c2.id=l.NodeID AND c2.Name='rxfrequency'";
		listResultSet(st,query,listener);
	}
	@Override
	public void getAllCarriersBySection(final Statement st, final Long sectionID, final ResultSetListener listener) throws SQLException {
		// Same as getAllCarriersByBand, but 'tid' is read from the section's own node rather than
		// from its parent.
		final String query="SELECT l.LogicalID, c2.Value FROM LogicalNodes l, LogicalNodes s, SystemConf c1,  SystemConf c2 WHERE s.LogicalID="+sectionID+" AND c1.id=s.NodeID AND c1.Name='tid' "+"AND l.ParentID=c1.Value AND c2.id=l.NodeID AND c2.Name='rxfrequency'";
		listResultSet(st,query,listener);
	}
	@Override
	public void getCarrierThresholds(final Statement st, final Long objectCarrierID, final ResultSetListener listener) throws SQLException {
		// Returns only the high, low and lowest thresholds of the carrier's 'signal-noise' polling
		// parameter.
		final String query="SELECT a.Name, a.Value FROM PollConf a, PollingParam b WHERE b.ParentID="+objectCarrierID+" AND b.Name='signal-noise' AND "+"a.ID=b.NodeID AND (a.Name='high' OR a.Name='low' OR a.Name='lowest')";
		listResultSet(st,query,listener);
	}
	@Override
	public HashMap<String,String> getCarrierPollingData(final Statement st, final Long objectSectionCarrierID) throws SQLException {
		// Keys in the returned map are the lower-cased column names. Only the first row is
		// returned, and no row at all surfaces as the SQLException thrown by listResultSet.
		final String query="SELECT time,num,numok,signalnoise,signalnoisestatus,carriersignalstatus,bandwidth,bandwidthstatus,carrierfreq,carrierfreqstatus,errorrate,errorratestatus FROM lastcarriers WHERE id="+objectSectionCarrierID;
		final ArrayList<HashMap<String,String>> attributes=listResultSet(st,query);
		return attributes.get(0);
	}
	private static String escapeLiteral(final String value) {
		// Doubles backslashes first and then single quotes, so a name like O'Neil becomes O''Neil
		// inside the quoted literal. null becomes the text "null".
		return String.valueOf(value).replace("\\","\\\\").replace("'","''");
	}
	/**
	 * Collects every row as a map from trimmed, lower-cased column name to string value. Unlike
	 * the listener-based variant, it treats an empty result as an error.
	 */
	private ArrayList<HashMap<String,String>> listResultSet(final Statement st, final String query) throws SQLException {
		final ArrayList<HashMap<String,String>> rows=new ArrayList<HashMap<String,String>>();
		ResultSet rs = null;
		try {
			rs = st.executeQuery(query);
			final ResultSetMetaData metaData=rs.getMetaData();
			final int columns=metaData.getColumnCount();
			while (rs.next()) {
				final HashMap<String,String> attributes=new HashMap<String,String>();
				for (int i=1;i<=columns;i++) {
					final String columnName=metaData.getColumnName(i).trim().toLowerCase();
					attributes.put(columnName,rs.getString(i));
				}
				rows.add(attributes);
			}
			// Throws on an empty result, which is why callers can index row 0 without checking.
			if (rows.size()==0) throw new SQLException("No results: query="+query);
			return rows;
		} catch (final SQLException Exc) {
			throw Exc;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (final SQLException Exc) {
					Exc.printStackTrace();
				}
			}
		}
	}
}
