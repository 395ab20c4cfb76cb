package satis.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connection through which ConfigurationLogger writes the configuration history.
 */
public class WrappedConnection {

	private WrappedConnection() {
	}

	public static Connection getInstance(Connection conn) {
		return conn;
	}

	public static CallableStatement prepareCall(Connection conn, String sql) throws SQLException {
		return conn.prepareCall(sql);
	}
}
