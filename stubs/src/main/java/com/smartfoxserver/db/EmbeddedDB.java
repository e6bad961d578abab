// Stand-in for the host server's embedded database: an HSQLDB file database under the server folder's data/,
// named by the settings (hsqlDB.databaseName). It is shut down on halt, so its files can be opened again.
package com.smartfoxserver.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class EmbeddedDB
{
	private final String url;
	private final IDBManager dbManager;

	public EmbeddedDB(String databaseName)
	{
		url = "jdbc:hsqldb:file:data/" + databaseName;
		dbManager = () -> DriverManager.getConnection(url, "SA", "");
	}

	public IDBManager getDBManager()
	{
		return dbManager;
	}

	public void shutdown() throws SQLException
	{
		try (Connection conn = dbManager.getConnection(); Statement stmt = conn.createStatement())
		{
			stmt.execute("SHUTDOWN");
		}
	}
}
