/*
 * Answers device idle questions from MySQL tables objecttable, pollingparam and systemconf, keyed
 * by node id. Devices fall into three groups, and each group has its own window. Regular devices
 * (type not 75 or 1012, model not 2 or 23) use the Interval setting times 3 seconds. Model 2
 * devices use Interval times 3 minutes, and type 75 devices use minrecordsinterval times 3
 * minutes. getTimeoutedObject and getClearObject scan every device with plain statements, while
 * isObjectTimeouted checks one device with prepared statements. Each method opens and closes its
 * own statements on the caller's connection.
 */
package satis.treecontrol;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class DeviceIdleControlSQLMySQL extends DeviceIdleControlSQL {

	/**
	 * Collects ids of devices to be treated as no longer idle. One grouped query per group adds
	 * inactive devices that have a type-5 parameter, not marked active, newer than either window;
	 * the OR makes the longer window decide. Example: with Interval 10 and timeout 60000, a
	 * parameter updated 45000 ms ago is older than 30000 but inside 60000, so its device is added.
	 */
	@Override
	public Vector<Long> getClearObject(Connection con, long timeout) {
		Vector<Long> objects = new Vector<Long>();
		
		Statement st = null;
		try{
			// If no statement can be created, the empty list is returned and no query runs.
			st = con.createStatement();
		}catch(SQLException e){
			e.printStackTrace();
			return objects;
		}		
		try{						
			
			// Read once so that every query in this call compares against the same instant.
			long time = System.currentTimeMillis();
			
			Hashtable<Long,Integer> countTimeouted = new Hashtable<Long, Integer>();
			/////////////////////// store objects with recently updated parampolls
			String sql = "select o.nodeid,count(p.nodeid) from objecttable o,pollingparam p,systemconf s where o.active=0 and o.type not in (75,1012) and o.model not in (2,23) and p.parentid=o.nodeid and p.active<>1 and p.type=5 " +
					" and s.id=o.nodeid and s.name='Interval' and (p.time>("+time+"-s.value*3*1000) or p.time>"+(time-timeout)+")" +
					" group by o.nodeid";
			ResultSet res = st.executeQuery(sql);
			while(res.next()){
				long objectID = res.getLong(1);
				int countnotactive = res.getInt(2);
				if (countnotactive > 0)
					objects.add(objectID);
			}
			res.close();
			
			///////////////////// store objects with recently updated trojan parampolls
			sql = "select o.nodeid,count(p.nodeid) from objecttable o,pollingparam p,systemconf s where o.active=0 and o.model=2 and p.parentid=o.nodeid and p.active<>1 and p.type=5 " +
					"and s.id=o.nodeid and s.name='Interval' and (p.time>("+time+"-s.value*3*60*1000) or p.time>"+(time-timeout)+")" +
					" group by o.nodeid";
			// Model 2 devices reuse the Interval setting but scale it by 60000 per unit instead of
			// 1000.
			res = st.executeQuery(sql);
			while (res.next()) {
				long objectID = res.getLong(1);
				int countnotactive = res.getInt(2);
				if (countnotactive > 0)
					objects.add(objectID);
			}
			res.close();
			
			
			///////////////////// store objects with recently updated radius parampolls
			sql = "select o.nodeid,count(p.nodeid) from objecttable o,pollingparam p,systemconf s where o.active=0 and o.type=75 and p.parentid=o.nodeid and p.active<>1 and p.type=5 " +
					"and s.id=o.nodeid and s.name='minrecordsinterval' and (p.time>("+time+"-s.value*3*60*1000) or p.time>"+(time-timeout)+")" +
					" group by o.nodeid";
			// Type 75 devices read minrecordsinterval instead of Interval, also scaled to minutes.
			res = st.executeQuery(sql);
			while (res.next()) {
				long objectID = res.getLong(1);
				int countnotactive = res.getInt(2);				
				if (countnotactive > 0)
					objects.add(objectID);
			}
			res.close();
			
			// Every active device is appended as well. The contains check keeps ids already added
			// by the group queries from repeating, at the cost of a linear scan per row.
			sql = "select o.nodeid from objecttable o where o.active=1";
			res = st.executeQuery(sql);
			while(res.next()){
				long objectID = res.getLong(1);
				if (!objects.contains(objectID)){
					objects.add(objectID);
				}
			}
			res.close();
			st.close();
			return objects;
		}catch(SQLException e){
			e.printStackTrace();
			// st is not null here because creating it already succeeded, and the ids gathered
			// before the failure are still returned.
			try{ st.close(); }catch(SQLException e2){ e2.printStackTrace(); }
		}
		return objects;
	}
	
	/**
	 * Lists inactive devices whose type-5 parameters not marked active are all stale. For each
	 * group, the first query counts per device the parameters older than both windows into
	 * countTimeouted, and the second counts all such parameters regardless of time. A device is
	 * added only when the two counts match. Example: 3 parameters with 2 stale gives 2 against 3,
	 * so the device is left out.
	 */
	@Override
	public Vector<Long> getTimeoutedObject(Connection con, long timeout) {
		Vector<Long> objects = new Vector<Long>();
		
		Statement st = null;
		try{
			st = con.createStatement();
		}catch(SQLException e){
			e.printStackTrace();
			return objects;
		}		
		try{						
			
			long time = System.currentTimeMillis();
			
			//store timeouted data colection
			Hashtable<Long,Integer> countTimeouted = new Hashtable<Long, Integer>();
			/////////////////////// store timeouted parampolls
			String sql = "select o.nodeid,count(p.nodeid) from objecttable o,pollingparam p,systemconf s where o.active=0 and o.type not in (75,1012) and o.model not in (2,23) and p.parentid=o.nodeid and p.active<>1 and p.type=5 " +
					"and s.id=o.nodeid and s.name='Interval' and p.time<("+time+"-s.value*3*1000) and p.time<"+(time-timeout)+" group by o.nodeid";
			// The two time conditions are joined with AND, so a parameter is stale only when it is
			// older than the longer of the two windows.
			ResultSet res = st.executeQuery(sql);
			while(res.next()){
				long objectID = res.getLong(1);
				int countnotactive = res.getInt(2);
				countTimeouted.put(new Long(objectID), new Integer(countnotactive));
			}
			res.close();
			sql = "select o.nodeid,count(p.nodeid) from objecttable o,pollingparam p where o.active=0 and o.type not in (75,1012) and o.model not in (2,23) and p.parentid=o.nodeid and p.active<>1 and p.type=5 " +
					" group by o.nodeid";
			res = st.executeQuery(sql);
			while(res.next()){
				long objectID = res.getLong(1);
				int countnotactive = res.getInt(2);
				Integer timeoutedcount = countTimeouted.get(objectID);
				// No entry means the device had no stale parameter or no Interval row, because the
				// first query joins systemconf; either way the device is skipped.
				if (timeoutedcount != null){
					if(timeoutedcount.intValue() == countnotactive)
						objects.add(new Long(objectID));
				}
			}
			res.close();
			// Cleared before the next group so that leftover counts cannot match a device checked
			// in a later group.
			countTimeouted.clear();
				
			///////////////////// store timeouted trojan parampolls
			sql = "select o.nodeid,count(p.nodeid) from objecttable o,pollingparam p,systemconf s where o.active=0 and o.model=2 and p.parentid=o.nodeid and p.active<>1 and p.type=5 " +
					"and s.id=o.nodeid and s.name='Interval' and p.time<("+time+"-s.value*3*60*1000) and p.time<"+(time-timeout)+" group by o.nodeid";
			// Same pairing of stale and total counts for model 2 devices, with the window in
			// minutes.
			res = st.executeQuery(sql);
			while(res.next()){
				long objectID = res.getLong(1);
				int countnotactive = res.getInt(2);
				countTimeouted.put(new Long(objectID), new Integer(countnotactive));
			}
			res.close();
			sql = "select o.nodeid,count(p.nodeid) from objecttable o,pollingparam p where o.active=0 and o.model=2 and p.parentid=o.nodeid and p.active<>1 and p.type=5 " +
					" group by o.nodeid";
			res = st.executeQuery(sql);
			while(res.next()){
				long objectID = res.getLong(1);
				int countnotactive = res.getInt(2);
				Integer timeoutedcount = countTimeouted.get(objectID);
				if (timeoutedcount != null){
					if(timeoutedcount.intValue() == countnotactive)
						objects.add(new Long(objectID));
				}
			}
			res.close();
			countTimeouted.clear();	
			
			///////////////////// store timeouted radius parampolls
			sql = "select o.nodeid,count(p.nodeid) from objecttable o,pollingparam p,systemconf s where o.active=0 and o.type=75 and p.parentid=o.nodeid and p.active<>1 and p.type=5 " +
					"and s.id=o.nodeid and s.name='minrecordsinterval' and p.time<("+time+"-s.value*3*60*1000) and p.time<"+(time-timeout)+" group by o.nodeid";
			res = st.executeQuery(sql);
			while(res.next()){
				long objectID = res.getLong(1);
				int countnotactive = res.getInt(2);
				countTimeouted.put(new Long(objectID), new Integer(countnotactive));
			}
			res.close();
			sql = "select o.nodeid,count(p.nodeid) from objecttable o,pollingparam p where o.active=0 and o.type=75 and p.parentid=o.nodeid and p.active<>1 and p.type=5 " +
					" group by o.nodeid";
			res = st.executeQuery(sql);
			while(res.next()){
				long objectID = res.getLong(1);
				int countnotactive = res.getInt(2);
				Integer timeoutedcount = countTimeouted.get(objectID);
				if (timeoutedcount != null){
					if(timeoutedcount.intValue() == countnotactive)
						objects.add(new Long(objectID));
				}
			}
			res.close();						
			// Closing the statement also closes its last result set.
			st.close();
			return objects;
		}catch(SQLException e){
			e.printStackTrace();
			try{ st.close(); }catch(SQLException e2){ e2.printStackTrace(); }
		}
		return objects;
	}

	/**
	 * Decides for one device. It returns 1 for timed out, 0 for not timed out or exempt, and -1
	 * when the device row is missing or an exception occurs. A null id throws on longValue inside
	 * the try, so it also yields -1. Checks run in order and each can return early: device state,
	 * exemptions, the timeout window, then the configured interval.
	 */
	@Override
	public int isObjectTimeouted(Connection con, Long id, long timeout) {
		PreparedStatement st = null;
		try{
			long curTime = System.currentTimeMillis();
			
			st = con.prepareStatement("select model,type,active from objecttable where nodeid=?");
			st.setLong(1, id.longValue());
			ResultSet res = st.executeQuery();
			int model = 0;
			int type = 0;
			int active = 0;
			if (res.next()){
				model = res.getInt(1);
				type = res.getInt(2);
				active = res.getInt(3);
			}
			else{
				res.close();
				st.close();
				return -1; // cannot determine
			}
			res.close();
			st.close();
			// Active devices, type 1012 and model 23 are never reported as timed out, matching the
			// exclusions in the list queries.
			if (active == 1)
				return 0; // device already active
			
			if (type == 1012){
				return 0;
			}
			
			if (model==23){ // device is RAS
				return 0;
			}
			
			// Takes the latest time across the parameters; getLong reads an SQL NULL max as 0.
			st = con.prepareStatement("select count(nodeid),max(time) from pollingparam where parentid=? and active<>1 and type=5");
			st.setLong(1, id.longValue());
			res = st.executeQuery();
			boolean hasActivePollParam = false;
			long time = 0;
			if (res.next()){
				int count = res.getInt(1);
				time = res.getLong(2);
				if (count > 0)
					hasActivePollParam = true;
			}
			res.close();
			st.close();
			if (!hasActivePollParam)
				return 0;  // device has no any active poll params
			// A latest time of zero, from NULL or zero times, counts as fully idle without the
			// interval being read.
			if (time == 0)
				return 1; // all poll prams is idle
			// Only times older than the caller's timeout go on to the interval check.
			if (time > curTime-timeout)
				return 0; // at least one param is active		
			
			long interval = 0;
			st = con.prepareStatement("select value from systemconf s where id=? and name=?");
			st.setLong(1, id.longValue());
			if (type == 75){ // radius device
				st.setString(2, "minrecordsinterval");
			}else{
				st.setString(2, "Interval");
			}
			res = st.executeQuery();
			// A missing row or an unparsable value leaves interval at 0.
			if (res.next()){
				String s = res.getString(1);
				if (s!=null){
					try{
						interval = Long.parseLong(s);
					}catch(RuntimeException e){e.printStackTrace();}
				}
			}
			res.close();
			st.close();					
			
			// Without a usable interval, this variant reports the device as timed out.
			if (interval==0)
				return 1; // cannot determine interval
			// Example: interval 10 becomes 10*3*1000 = 30000 ms, or 10*3*60*1000 = 1800000 ms for
			// model 2 and type 75.
			if (model==2 || type==75) interval = interval*3*60*1000; // trojan or radius device
			else interval = interval*3*1000;
			
			// Example: a latest time 40000 ms old against a 30000 ms interval falls outside the
			// window, so the result is 1.
			if (time > curTime-interval)
				return 0; // at least one param is active
			else
				return 1;
		}catch(Exception e){
			e.printStackTrace();
			// st is null if the first prepareStatement itself threw.
			try{ if (st != null) st.close(); }catch(SQLException e2){ e2.printStackTrace(); }
		}
		return -1;
	}	

}
