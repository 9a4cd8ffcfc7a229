/*
 * Lets a caller hand an object a JDBC Connection to work with; the call may fail with
 * SQLException.
 */
package com.lanrerel.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface Reconnectable {
	public void refreshConnection(Connection con) throws SQLException;
}
