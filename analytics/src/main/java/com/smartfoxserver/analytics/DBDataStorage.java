/*
 * Turns each data point into SQL on one connection per writeData call, choosing the statements by
 * the point's record type. Counted tables use an update-then-insert pair: an UPDATE that adds to
 * the row with matching key columns, and an INSERT with COUNTER 1 only when that UPDATE touched no
 * row. The generic count helper builds that pair from a table and column list, while LOGOUT and
 * ROOM_REMOVED use fixed statements because they also sum a DURATION. writeData is synchronized,
 * so on one instance two writers cannot both miss the UPDATE and both insert the same key. Any
 * SQLException becomes an unchecked IllegalStateException.
 */
package com.smartfoxserver.analytics;

import com.smartfoxserver.analytics.data.CCUData;
import com.smartfoxserver.analytics.data.ConnectionData;
import com.smartfoxserver.analytics.data.ExceptionData;
import com.smartfoxserver.analytics.data.LogoutData;
import com.smartfoxserver.analytics.data.PerformanceData;
import com.smartfoxserver.analytics.data.RoomCreatedData;
import com.smartfoxserver.analytics.data.RoomJoinData;
import com.smartfoxserver.analytics.data.RoomRemovedData;
import com.smartfoxserver.analytics.data.VisitData;
import com.smartfoxserver.db.IDBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes the data points into the database: each PerformanceData is one new SFS3.PERF_DATA row
 * stamped with the current time; each LogoutData is added to the ANALYTICS.LOGOUT row of its hour,
 * zone, country and client (DURATION summed, COUNTER + 1), which is created on the first logout.
 * Visits, connections, rooms created, removed (DURATION summed) and joined, and exceptions count the
 * same way in the ANALYTICS row of their hour and key; a visit also adds the USERS row of a user name
 * new to its zone, and each CCUData is one new ANALYTICS.CONCURRENT_USERS row.
 */
public class DBDataStorage implements IDataStorage
{
    /**
     * Twenty-three placeholders, bound in the order of the list built in writeData; TIME_STAMP is
     * the write time, not a value from the record.
     */
    private static final String INSERT_PERF_DATA = "INSERT INTO SFS3.PERF_DATA (TIME_STAMP, SERVER_ID, CPU_PROC, CPU_SYS, MEM_ALLOC, " +
            "MEM_USED, MEM_FREE, ACTIVE_THREADS, CCU_COUNT, TX_RATE_IN, TX_RATE_OUT, TCP_RATE_IN, TCP_RATE_OUT, UDP_RATE_IN, UDP_RATE_OUT, " +
            "WS_RATE_IN, WS_RATE_OUT, HTTP_RATE_IN, HTTP_RATE_OUT, TCP_DROPPED_OUT, UDP_DROPPED_OUT, OUT_TCP_QUEUE, OUT_UDP_QUEUE) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * UPDATE_LOGOUT and INSERT_LOGOUT take their parameters in the same order, DURATION first,
     * then the six key columns, so one values list serves both.
     */
    private static final String UPDATE_LOGOUT = "UPDATE ANALYTICS.LOGOUT SET DURATION = DURATION + ?, COUNTER = COUNTER + 1 " +
            "WHERE TIME_STAMP = ? AND SERVER_ID = ? AND ZONE = ? AND COUNTRY = ? AND CLIENT_PLATFORM = ? AND CLIENT_VERSION = ?";

    private static final String INSERT_LOGOUT = "INSERT INTO ANALYTICS.LOGOUT (DURATION, TIME_STAMP, SERVER_ID, ZONE, COUNTRY, " +
            "CLIENT_PLATFORM, CLIENT_VERSION, COUNTER) VALUES (?, ?, ?, ?, ?, ?, ?, 1)";

    private static final String UPDATE_ROOM_REMOVED = "UPDATE ANALYTICS.ROOM_REMOVED SET DURATION = DURATION + ?, COUNTER = COUNTER + 1 " +
            "WHERE TIME_STAMP = ? AND SERVER_ID = ? AND ZONE = ?";

    private static final String INSERT_ROOM_REMOVED = "INSERT INTO ANALYTICS.ROOM_REMOVED (DURATION, TIME_STAMP, SERVER_ID, ZONE, COUNTER) " +
            "VALUES (?, ?, ?, ?, 1)";

    /**
     * Selecting from the single-row VALUES (0) inserts at most one row, and none when the zone
     * already has that user name; the last two parameters repeat zone and user name for the NOT
     * EXISTS check.
     */
    private static final String INSERT_NEW_USER = "INSERT INTO ANALYTICS.USERS (TIME_STAMP, SERVER_ID, ZONE, USERNAME) " +
            "SELECT ?, ?, ?, ? FROM (VALUES (0)) WHERE NOT EXISTS (SELECT 1 FROM ANALYTICS.USERS WHERE ZONE = ? AND USERNAME = ?)";

    private static final String INSERT_CCU = "INSERT INTO ANALYTICS.CONCURRENT_USERS (TIME_STAMP, SERVER_ID, ZONE, AVG_CCU) VALUES (?, ?, ?, ?)";

    private final IDBManager dbManager;

    public DBDataStorage(IDBManager dbManager)
    {
        this.dbManager = dbManager;
    }

    @Override
    public synchronized void writeData(List<? extends Record> data)
    {
        // One connection for the whole list; a point that fails stops the loop, and the points
        // before it have already been executed.
        try (Connection conn = dbManager.getConnection())
        {
            for (Record point : data)
            {
                if (point instanceof PerformanceData d)
                {
                    // List.of rejects null elements, so a record with a null field throws
                    // NullPointerException here rather than an SQLException.
                    execute(conn, INSERT_PERF_DATA, List.of(System.currentTimeMillis(), d.serverId(), d.cpuProc(), d.cpuSys(), d.memAlloc(),
                            d.memUsed(), d.memFree(), d.activeThreads(), d.ccuCount(), d.txRateIn(), d.txRateOut(), d.tcpRateIn(),
                            d.tcpRateOut(), d.udpRateIn(), d.udpRateOut(), d.wsRateIn(), d.wsRateOut(), d.httpRateIn(), d.httpRateOut(),
                            d.tcpDroppedOut(), d.udpDroppedOut(), d.outTcpQueue(), d.outUdpQueue()));
                }
                else if (point instanceof LogoutData d)
                {
                    List<Object> values = List.of(d.duration(), d.timeStamp(), d.serverId(), d.zone(), d.country(), d.clientPlatform(), d.clientVersion());

                    // An update count of 0 means no row for this hour and key yet, so the same
                    // values create it with COUNTER 1.
                    if (execute(conn, UPDATE_LOGOUT, values) == 0)
                        execute(conn, INSERT_LOGOUT, values);
                }
                else if (point instanceof VisitData d)
                {
                    count(conn, "VISIT", "TIME_STAMP, SERVER_ID, ZONE, USERNAME, COUNTRY, CLIENT_PLATFORM, CLIENT_VERSION",
                            List.of(d.timeStamp(), d.serverId(), d.zone(), d.userName(), d.country(), d.clientPlatform(), d.clientVersion()));
                    // Runs on every visit; the NOT EXISTS guard leaves an existing zone and user
                    // name pair alone.
                    execute(conn, INSERT_NEW_USER, List.of(d.timeStamp(), d.serverId(), d.zone(), d.userName(), d.zone(), d.userName()));
                }
                else if (point instanceof ConnectionData d)
                    count(conn, "CONNECTION", "TIME_STAMP, SERVER_ID, COUNTRY", List.of(d.timeStamp(), d.serverId(), d.country()));
                else if (point instanceof RoomCreatedData d)
                    count(conn, "ROOM_CREATED", "TIME_STAMP, SERVER_ID, ZONE, IS_GAME", List.of(d.timeStamp(), d.serverId(), d.zone(), d.isGame()));
                else if (point instanceof RoomRemovedData d)
                {
                    List<Object> values = List.of(d.duration(), d.timeStamp(), d.serverId(), d.zone());

                    if (execute(conn, UPDATE_ROOM_REMOVED, values) == 0)
                        execute(conn, INSERT_ROOM_REMOVED, values);
                }
                else if (point instanceof RoomJoinData d)
                    count(conn, "ROOM_JOINED", "TIME_STAMP, SERVER_ID, ZONE, COUNTRY", List.of(d.timeStamp(), d.serverId(), d.zone(), d.country()));
                else if (point instanceof ExceptionData d)
                    count(conn, "EXCEPTION", "TIME_STAMP, SERVER_ID, TYPE, EXCEPTION", List.of(d.timeStamp(), d.serverId(), d.type(), d.exception()));
                else if (point instanceof CCUData d)
                    execute(conn, INSERT_CCU, List.of(d.timeStamp(), d.serverId(), d.zone(), d.avgCcu()));
                else
                    throw new IllegalArgumentException("Unknown data point: " + point);
            }
        }
        catch (SQLException e)
        {
            // Wrapped so callers see an unchecked exception, as IDataStorage's write contract has
            // no checked exceptions.
            throw new IllegalStateException("Analytics data could not be written", e);
        }
    }

    /**
     * COUNTER + 1 on the ANALYTICS table's row whose columns hold the values, or a new row with
     * COUNTER 1.
     */
    private static void count(Connection conn, String table, String columns, List<Object> values) throws SQLException
    {
        // Turns the column list into the WHERE clause: "TIME_STAMP, SERVER_ID, COUNTRY" gives
        // "TIME_STAMP = ? AND SERVER_ID = ? AND COUNTRY = ?", so the number of columns must equal
        // values.size().
        String match = String.join(" = ? AND ", columns.split(", ")) + " = ?";

        if (execute(conn, "UPDATE ANALYTICS." + table + " SET COUNTER = COUNTER + 1 WHERE " + match, values) == 0)
            execute(conn, "INSERT INTO ANALYTICS." + table + " (" + columns + ", COUNTER) VALUES (" + "?, ".repeat(values.size()) + "1)", values);
    }

    private static int execute(Connection conn, String sql, List<Object> values) throws SQLException
    {
        try (PreparedStatement stmt = conn.prepareStatement(sql))
        {
            // JDBC parameters are 1-based, so list element i binds to placeholder i + 1.
            for (int i = 0; i < values.size(); i++)
                stmt.setObject(i + 1, values.get(i));

            // Returns the update count, which callers use to choose between UPDATE and INSERT.
            return stmt.executeUpdate();
        }
    }
}
