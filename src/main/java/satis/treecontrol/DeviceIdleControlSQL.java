/*
 * Chooses which database dialect answers three device idle queries. The static block reads the
 * DBVersion system property once at class load and falls back to MySQL when the property is absent
 * or unrecognised. getInstance then builds a new implementation on each call.
 */
package satis.treecontrol;

import java.sql.Connection;
import java.util.Vector;

public abstract class DeviceIdleControlSQL {
	private static final int MySQL = 0;
	private static final int Oracle = 1;
	public static int DBVersion;
	
	static{
		String sDBVersion = System.getProperty("DBVersion");
		DBVersion = MySQL;
		if ("MySQL".equals(sDBVersion))
			DBVersion = MySQL;
		if ("Oracle".equals(sDBVersion))
			DBVersion = Oracle;
	}

	/**
	 * Returns a new object on every call; neither implementation keeps any fields.
	 */
	public static DeviceIdleControlSQL getInstance(){
		switch (DBVersion) {
		case MySQL:
			return new DeviceIdleControlSQLMySQL();			
		case Oracle:
			return new DeviceIdleControlSQLOracle();
		default:
			return new DeviceIdleControlSQLOracle();
		}
	}
	
	public abstract Vector<Long> getTimeoutedObject(Connection con, long timeout);
	public abstract Vector<Long> getClearObject(Connection con, long timeout);
	public abstract int isObjectTimeouted(Connection con, Long id, long timeout);
}
