/*
 * Builds the analytics storage and wires it to the server. init runs the SCHEMA statements in
 * array order, so the two schemas exist before their tables. It then fills the COUNTRY lookup and
 * only afterwards registers the collectors and starts the samplers, all sharing one DBDataStorage,
 * so no data point is written before its table exists. The samplers are kept in fields only so
 * destroy can stop them; the event listeners stay registered. resetDatabase and the schema setup
 * share the execute helper, which runs a list of statements on one connection.
 */
package com.smartfoxserver.analytics;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.analytics.collector.ConnectionCollector;
import com.smartfoxserver.analytics.collector.ExceptionCollector;
import com.smartfoxserver.analytics.collector.LogoutCollector;
import com.smartfoxserver.analytics.collector.RoomCreatedCollector;
import com.smartfoxserver.analytics.collector.RoomJoinCollector;
import com.smartfoxserver.analytics.collector.RoomRemovedCollector;
import com.smartfoxserver.analytics.collector.VisitCollector;
import com.smartfoxserver.analytics.sampler.BaseDataSampler;
import com.smartfoxserver.analytics.sampler.CCUDataSampler;
import com.smartfoxserver.analytics.sampler.PerformanceDataSampler;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.db.IDBManager;
import com.smartfoxserver.util.TaskScheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Owns the analytics database and the parts that fill it. init creates the schema where it is
 * missing (ANALYTICS: the tables the analytics queries read, in hour buckets with a COUNTER; SFS3:
 * PERF_DATA, read by the dashboard), fills an empty COUNTRY lookup from countries.txt, records each visit, connection, room created, removed and
 * joined, extension exception and user logout, and samples the performance figures and the users
 * every samplingIntervalSecs; destroy stops the sampling.
 */
public class AnalyticsDataManager
{
    /**
     * Every statement uses IF NOT EXISTS, so init can run again on a database that already has the
     * schema without failing.
     */
    private static final String[] SCHEMA = {
            "CREATE SCHEMA IF NOT EXISTS ANALYTICS",
            "CREATE SCHEMA IF NOT EXISTS SFS3",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.CONNECTION (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "COUNTRY VARCHAR(8) DEFAULT '' NOT NULL, COUNTER INTEGER DEFAULT 0 NOT NULL)",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.VISIT (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "ZONE VARCHAR(255) NOT NULL, USERNAME VARCHAR(255) NOT NULL, COUNTRY VARCHAR(8) DEFAULT '' NOT NULL, " +
                    "CLIENT_PLATFORM VARCHAR(255) DEFAULT '' NOT NULL, CLIENT_VERSION VARCHAR(255) DEFAULT '' NOT NULL, COUNTER INTEGER DEFAULT 0 NOT NULL)",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.USERS (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "ZONE VARCHAR(255) NOT NULL, USERNAME VARCHAR(255) NOT NULL)",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.LOGOUT (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "ZONE VARCHAR(255) NOT NULL, COUNTRY VARCHAR(8) DEFAULT '' NOT NULL, CLIENT_PLATFORM VARCHAR(255) DEFAULT '' NOT NULL, " +
                    "CLIENT_VERSION VARCHAR(255) DEFAULT '' NOT NULL, DURATION BIGINT DEFAULT 0 NOT NULL, COUNTER INTEGER DEFAULT 0 NOT NULL)",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.CONCURRENT_USERS (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "ZONE VARCHAR(255) DEFAULT '' NOT NULL, AVG_CCU INTEGER DEFAULT 0 NOT NULL)",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.ROOM_CREATED (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "ZONE VARCHAR(255) NOT NULL, IS_GAME BOOLEAN NOT NULL, COUNTER INTEGER DEFAULT 0 NOT NULL)",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.ROOM_REMOVED (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "ZONE VARCHAR(255) NOT NULL, DURATION BIGINT DEFAULT 0 NOT NULL, COUNTER INTEGER DEFAULT 0 NOT NULL)",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.ROOM_JOINED (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "ZONE VARCHAR(255) NOT NULL, COUNTRY VARCHAR(8) DEFAULT '' NOT NULL, COUNTER INTEGER DEFAULT 0 NOT NULL)",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.EXCEPTION (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "TYPE VARCHAR(255) NOT NULL, EXCEPTION VARCHAR(1024) NOT NULL, COUNTER INTEGER DEFAULT 0 NOT NULL)",
            "CREATE TABLE IF NOT EXISTS ANALYTICS.COUNTRY (COUNTRY VARCHAR(8) PRIMARY KEY, COUNTRY_NAME VARCHAR(255))",
            "CREATE TABLE IF NOT EXISTS SFS3.PERF_DATA (TIME_STAMP BIGINT NOT NULL, SERVER_ID VARCHAR(64) DEFAULT '' NOT NULL, " +
                    "CPU_PROC DOUBLE, CPU_SYS DOUBLE, MEM_ALLOC BIGINT, MEM_USED BIGINT, MEM_FREE BIGINT, ACTIVE_THREADS INTEGER, CCU_COUNT INTEGER, " +
                    "TX_RATE_IN BIGINT, TX_RATE_OUT BIGINT, TCP_RATE_IN BIGINT, TCP_RATE_OUT BIGINT, UDP_RATE_IN BIGINT, UDP_RATE_OUT BIGINT, " +
                    "WS_RATE_IN BIGINT, WS_RATE_OUT BIGINT, HTTP_RATE_IN BIGINT, HTTP_RATE_OUT BIGINT, TCP_DROPPED_OUT BIGINT, " +
                    "UDP_DROPPED_OUT BIGINT, OUT_TCP_QUEUE INTEGER, OUT_UDP_QUEUE INTEGER)"
    };

    /**
     * The data tables that a reset empties; the COUNTRY lookup stays.
     */
    private static final String[] DATA_TABLES = {
            "CONNECTION", "VISIT", "USERS", "LOGOUT", "CONCURRENT_USERS", "ROOM_CREATED", "ROOM_REMOVED", "ROOM_JOINED", "EXCEPTION"
    };

    /**
     * One database manager for the schema, the COUNTRY load, the reset and the storage that init
     * hands to every collector and sampler.
     */
    private final IDBManager dbManager;
    private final TaskScheduler scheduler;
    /**
     * Passed unchanged to both samplers, so performance and CCU samples share one interval.
     */
    private final int samplingIntervalSecs;
    /**
     * Null until init reaches the sampler step; destroy checks for that.
     */
    private BaseDataSampler perfSampler;
    private BaseDataSampler ccuSampler;

    public AnalyticsDataManager(IDBManager dbManager, TaskScheduler scheduler, int samplingIntervalSecs)
    {
        this.dbManager = dbManager;
        this.scheduler = scheduler;
        this.samplingIntervalSecs = samplingIntervalSecs;
    }

    public void init() throws SQLException, IOException
    {
        // Creating the schema must come first: loadCountries reads and fills ANALYTICS.COUNTRY,
        // which only exists after this.
        execute(SCHEMA);
        loadCountries();

        // One storage instance is shared by all seven collectors and both samplers, so all their
        // writes go through its synchronized writeData.
        IDataStorage storage = new DBDataStorage(dbManager);
        SmartFoxServer sfs = SmartFoxServer.getInstance();
        sfs.addEventListener(SFSEventType.USER_LOGOUT, new LogoutCollector(storage));
        sfs.addEventListener(SFSEventType.USER_JOIN_ZONE, new VisitCollector(storage));
        sfs.addEventListener(SFSEventType.SESSION_ADDED, new ConnectionCollector(storage));
        sfs.addEventListener(SFSEventType.ROOM_ADDED, new RoomCreatedCollector(storage));
        sfs.addEventListener(SFSEventType.ROOM_REMOVED, new RoomRemovedCollector(storage));
        sfs.addEventListener(SFSEventType.USER_JOIN_ROOM, new RoomJoinCollector(storage));
        sfs.addEventListener(SFSEventType.EXTENSION_EXCEPTION, new ExceptionCollector(storage));
        // init(null) returns the started sampler, which is kept so destroy can stop it.
        perfSampler = new PerformanceDataSampler(storage, scheduler, samplingIntervalSecs).init(null);
        ccuSampler = new CCUDataSampler(storage, scheduler, samplingIntervalSecs).init(null);
    }

    public void destroy()
    {
        // Safe to call before init or after an init that failed early, since each sampler is only
        // stopped if it was created.
        if (perfSampler != null)
            perfSampler.destroy();

        if (ccuSampler != null)
            ccuSampler.destroy();
    }

    public IDBManager getDBManager()
    {
        return dbManager;
    }

    /**
     * Empties the ANALYTICS data tables.
     */
    public void resetDatabase() throws SQLException
    {
        // Builds one DELETE per data table, e.g. "DELETE FROM ANALYTICS.VISIT"; SFS3.PERF_DATA is
        // not in DATA_TABLES, so the dashboard history survives a reset.
        String[] statements = new String[DATA_TABLES.length];

        for (int i = 0; i < DATA_TABLES.length; i++)
            statements[i] = "DELETE FROM ANALYTICS." + DATA_TABLES[i];

        execute(statements);
    }

    /**
     * Fills the COUNTRY lookup, when it is empty, from countries.txt: one "<ISO code> <name>" line each.
     */
    private void loadCountries() throws SQLException, IOException
    {
        // All four resources open before the count check, so the countries.txt resource is opened
        // even when the table is already filled.
        try (Connection conn = dbManager.getConnection();
             ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM ANALYTICS.COUNTRY");
             PreparedStatement insert = conn.prepareStatement("INSERT INTO ANALYTICS.COUNTRY (COUNTRY, COUNTRY_NAME) VALUES (?, ?)");
             BufferedReader in = new BufferedReader(new InputStreamReader(AnalyticsDataManager.class.getResourceAsStream("/countries.txt"), StandardCharsets.UTF_8)))
        {
            // Any existing row skips the load, so a partly filled table is never topped up.
            if (rs.next() && rs.getInt(1) > 0)
                return;

            String line;
            while ((line = in.readLine()) != null)
            {
                // A limit of 2 keeps spaces in the name: "US United States" gives "US" and "United
                // States".
                String[] fields = line.split(" ", 2);
                insert.setString(1, fields[0]);
                insert.setString(2, fields[1]);
                insert.addBatch();
            }
            // All countries go in as one batch, sent after the whole file has been read.
            insert.executeBatch();
        }
    }

    private void execute(String[] statements) throws SQLException
    {
        // All statements share one connection and one Statement and run in array order; the first
        // failing statement throws and the ones after it do not run.
        try (Connection conn = dbManager.getConnection(); Statement stmt = conn.createStatement())
        {
            for (String sql : statements)
                stmt.execute(sql);
        }
    }
}
