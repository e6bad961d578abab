// Stand-in for the host server's database manager interface: it hands out JDBC connections.
package com.smartfoxserver.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBManager
{
	Connection getConnection() throws SQLException;
}
