/*
 * Reads controller and M200 device data from the configuration tables over a connection from
 * ServerHelper, closing it when done. getControllers runs four queries in a fixed order: the first
 * creates one Controller per id, and the next three add socket, teleport and version to the
 * matching entry. M200 devices come from one query of name/value setting rows grouped by node id.
 * Errors are printed and not passed on, so callers may get an empty or partly filled list.
 */
package satis.server.softupdater;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.server.ServerHelper;

public class DataBaseConnection {

	//request to SystemConf and ObjectTable about Controller general information(name and id) 
	private String sqlQueryForControllerInfo = "SELECT DISTINCT t.nodeid AS contrid, t.name AS contrname " +
										"FROM (SELECT DISTINCT nodeid, ObjectTable.name, value " +
										"FROM ObjectTable, SystemConf WHERE model=2 AND ObjectTable.nodeid=SystemConf.id) t ORDER BY contrid";
	
	//request to SystemConf and ObjectTable about Controller IP address and port
	private String sqlQueryForControllerSocket = "SELECT DISTINCT t2.contrid, address, port " +
											"FROM(SELECT DISTINCT nodeid ,value AS port " + 
											"FROM ObjectTable, SystemConf WHERE model=2 AND ObjectTable.nodeid=SystemConf.id " +
											"AND SystemConf.name='HTTPPort') tablo " +
											"JOIN (SELECT DISTINCT nodeid AS contrid, value AS address " +
											"FROM ObjectTable, SystemConf WHERE model=2 AND ObjectTable.nodeid=SystemConf.id " + 
											"AND SystemConf.name='Address') t2 ON tablo.nodeid=t2.contrid ORDER BY t2.contrid";
	
	//request to LogicalNodes, ObjectTable about Teleport name and id 
	private String sqlQueryForTeleportInfo = 	"SELECT DISTINCT t2.id, t1.name, t1.telid " + 
										"FROM (SELECT DISTINCT LogicalNodes.nodeid as telid, name, logicalid FROM ObjectTable, LogicalNodes " + 
										"WHERE LogicalNodes.nodeid=ObjectTable.nodeid AND model=1 AND treetype=1) t1 " +
										"RIGHT JOIN (SELECT DISTINCT LogicalNodes.nodeid as id, parentid, logicalid FROM LogicalNodes, ObjectTable  " + 
										"WHERE LogicalNodes.nodeid=ObjectTable.nodeid AND model=2 AND treetype=1) t2 ON  t1.logicalid=t2.parentid ORDER BY t2.id";
	
	// request to PollingParam to get information about current version software on Controller
	private String sqlQueryForCurrentVersion = 	"SELECT parentid, lastpoll " +
										"FROM pollingparam " + 
										"WHERE name='Version' AND parentid IN (SELECT DISTINCT ObjectTable.nodeid " +  
										"FROM ObjectTable, SystemConf WHERE model=2 AND ObjectTable.nodeid=SystemConf.id) ORDER BY parentid";
	/**
	 * Returns one row per setting of each node of model 108, so one device spans several rows.
	 */
	private String sqlM200 = "select o.nodeid,o.name,s.name,s.value from objecttable o,systemconf s where o.nodeid=s.id and o.model=108";
		
	public List<M200Device> getM200(){
		ArrayList<M200Device> m200 = new ArrayList<>();
		// Rows are gathered in this map keyed by node id; the result list is filled only after all
		// rows are read, so any failure returns an empty list.
		Map<Long,M200Device> map = new HashMap<>();
		
		Connection conn = null;
		VirtualStorageProxy storage = null;
		try {
			storage = ServerHelper.getVirtualStorage();
			conn = ServerHelper.getConnection();
			Statement stat = conn.createStatement();
			
			ResultSet result = stat.executeQuery(sqlM200);
			while(result.next()){
				long m200Id = result.getLong(1);
				M200Device device = map.get(m200Id);
				if(device==null){
					device = new M200Device();
					device.setCurrentVersion("");
					map.put(m200Id,device);
					device.setM200Name(result.getString(2));
					device.setIdM200(m200Id);
					// Looked up once per device, on its first row; the first key the returned
					// table enumerates is taken as teleport id and its value as teleport name.
					Hashtable<Long,String> tp = storage.getTeleport(m200Id);
					if(tp!=null){
						Long tid = tp.keys().nextElement();
						String tname = tp.get(tid);
						device.setIdTeleport(tid);
						device.setTeleportName(tname);
					}
				}
				String settingName = result.getString(3);
				// Settings other than Address and Version are ignored; a device with no Version
				// row keeps the empty version set above.
				if(settingName.equals("Address"))
					device.setAddress(result.getString(4));
				else if(settingName.equals("Version"))
					device.setCurrentVersion(result.getString(4));
			}
			result.close();
			stat.close();
			m200.addAll(map.values());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return m200;
		
	}
	
	// The rows of the later queries are matched to the controllers by id (first column), as a
	// controller may lack a port, a teleport or a version.
	private static Controller byId(List<Controller> controllers, long id) {
		for (Controller c : controllers)
			if (c.getControllerId() == id)
				return c;
		// Callers skip rows whose id is not among the controllers of the first query.
		return null;
	}

	public ArrayList<Controller> getControllers(){
		
		ArrayList<Controller> controllers = new ArrayList<>();
		Connection	conn = null;
		
		try {
			conn = ServerHelper.getConnection();
			Statement stat = conn.createStatement();
			// Must run first: only this query adds controllers, and the later ones only update
			// those that byId finds.
			ResultSet result = stat.executeQuery(sqlQueryForControllerInfo);
			
			ResultSetMetaData metaData = result.getMetaData();
			int columnCount = metaData.getColumnCount();
			
			while(result.next()) {
				Controller cont = new Controller();
				for(int column=1; column <= columnCount; column++) {
					if(column == 1) {
						cont.setControllerId(result.getLong(1));
					}
					else if(column == 2) {
						cont.setControllerName(result.getString(2));
					}
				}
				controllers.add(cont);
			}
			result.close();
			
			result = stat.executeQuery(sqlQueryForControllerSocket);
			metaData = result.getMetaData();
			columnCount = metaData.getColumnCount();
			Controller contr;
			while(result.next()) {
				contr = byId(controllers, result.getLong(1));
				if (contr == null) continue;
				for(int column=1; column <= columnCount; column++) {
					if(column == 2) {
						contr.setControllerAddress(result.getString(2));
					}
					else if(column == 3) {
						contr.setControllerPort(result.getString(3));
					}
				}
				// Built here, after both address and port from this row are set.
				contr.setControllerSocket();
			}
			result.close();
			
			// The right join keeps controllers with no teleport; their name comes back null and
			// their teleport id 0, as getLong gives 0 for SQL NULL.
			result = stat.executeQuery(sqlQueryForTeleportInfo);
			metaData = result.getMetaData();
			columnCount = metaData.getColumnCount();
			
			while(result.next()) {
				contr = byId(controllers, result.getLong(1));
				if (contr == null) continue;
				for(int column=1; column <= columnCount; column++) {
					if(column == 2) {
						contr.setTeleportName(result.getString(2));
					}
					else if(column == 3) {
						contr.setTeleporId(result.getLong(3));
					}
				}
			}
			result.close();
			
			// Takes lastpoll of the polling parameter named Version as the installed version;
			// controllers without such a row keep a null version.
			result = stat.executeQuery(sqlQueryForCurrentVersion);
			metaData = result.getMetaData();
			columnCount = metaData.getColumnCount();
			while(result.next()) {
				contr = byId(controllers, result.getLong(1));
				if (contr == null) continue;
				for(int column=1; column <= columnCount; column++) {
					if(column == 2) {
						contr.setCurrentVersion(result.getString(2));
					}
				}
			}
			result.close();
		} 
		catch (Exception e) {
			// An error part way through returns the controllers built so far, possibly without
			// socket, teleport or version.
			e.printStackTrace();
		}
		finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return controllers;
		
	}
}
