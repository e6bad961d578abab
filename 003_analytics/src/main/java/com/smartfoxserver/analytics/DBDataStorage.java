package com.smartfoxserver.analytics;

import com.smartfoxserver.analytics.data.LogoutData;
import com.smartfoxserver.analytics.data.PerformanceData;
import com.smartfoxserver.db.IDBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes the data points into the database: each PerformanceData is one new SFS3.PERF_DATA row
 * stamped with the current time; each LogoutData is added to the ANALYTICS.LOGOUT row of its hour,
 * zone, country and client (DURATION summed, COUNTER + 1), which is created on the first logout.
 */
public class DBDataStorage implements IDataStorage
{
    private static final String INSERT_PERF_DATA = "INSERT INTO SFS3.PERF_DATA (TIME_STAMP, SERVER_ID, CPU_PROC, CPU_SYS, MEM_ALLOC, " +
            "MEM_USED, MEM_FREE, ACTIVE_THREADS, CCU_COUNT, TX_RATE_IN, TX_RATE_OUT, TCP_RATE_IN, TCP_RATE_OUT, UDP_RATE_IN, UDP_RATE_OUT, " +
            "WS_RATE_IN, WS_RATE_OUT, HTTP_RATE_IN, HTTP_RATE_OUT, TCP_DROPPED_OUT, UDP_DROPPED_OUT, OUT_TCP_QUEUE, OUT_UDP_QUEUE) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String UPDATE_LOGOUT = "UPDATE ANALYTICS.LOGOUT SET DURATION = DURATION + ?, COUNTER = COUNTER + 1 " +
            "WHERE TIME_STAMP = ? AND SERVER_ID = ? AND ZONE = ? AND COUNTRY = ? AND CLIENT_PLATFORM = ? AND CLIENT_VERSION = ?";

    private static final String INSERT_LOGOUT = "INSERT INTO ANALYTICS.LOGOUT (DURATION, TIME_STAMP, SERVER_ID, ZONE, COUNTRY, " +
            "CLIENT_PLATFORM, CLIENT_VERSION, COUNTER) VALUES (?, ?, ?, ?, ?, ?, ?, 1)";

    private final IDBManager dbManager;

    public DBDataStorage(IDBManager dbManager)
    {
        this.dbManager = dbManager;
    }

    @Override
    public synchronized void writeData(List<? extends Record> data)
    {
        try (Connection conn = dbManager.getConnection())
        {
            for (Record point : data)
            {
                if (point instanceof PerformanceData d)
                {
                    execute(conn, INSERT_PERF_DATA, List.of(System.currentTimeMillis(), d.serverId(), d.cpuProc(), d.cpuSys(), d.memAlloc(),
                            d.memUsed(), d.memFree(), d.activeThreads(), d.ccuCount(), d.txRateIn(), d.txRateOut(), d.tcpRateIn(),
                            d.tcpRateOut(), d.udpRateIn(), d.udpRateOut(), d.wsRateIn(), d.wsRateOut(), d.httpRateIn(), d.httpRateOut(),
                            d.tcpDroppedOut(), d.udpDroppedOut(), d.outTcpQueue(), d.outUdpQueue()));
                }
                else if (point instanceof LogoutData d)
                {
                    List<Object> values = List.of(d.duration(), d.timeStamp(), d.serverId(), d.zone(), d.country(), d.clientPlatform(), d.clientVersion());

                    if (execute(conn, UPDATE_LOGOUT, values) == 0)
                        execute(conn, INSERT_LOGOUT, values);
                }
                else
                    throw new IllegalArgumentException("Unknown data point: " + point);
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Analytics data could not be written", e);
        }
    }

    private static int execute(Connection conn, String sql, List<Object> values) throws SQLException
    {
        try (PreparedStatement stmt = conn.prepareStatement(sql))
        {
            for (int i = 0; i < values.size(); i++)
                stmt.setObject(i + 1, values.get(i));

            return stmt.executeUpdate();
        }
    }
}
