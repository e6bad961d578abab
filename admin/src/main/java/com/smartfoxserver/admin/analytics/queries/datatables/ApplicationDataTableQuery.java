/*
 * Builds per-zone visitor statistics for a time range by running three SQL aggregates over the
 * ANALYTICS tables and merging them into one ApplicationData row per zone. Query 1 creates each
 * row with visits and unique visitors. Queries 2 and 3 only fill in rows that query 1 already
 * created. The range bounds become long values and are written straight into the SQL text as
 * numbers. Each result set is closed before the next query runs, and the finished map goes to the
 * base class, which sends it to the requester.
 */
package com.smartfoxserver.admin.analytics.queries.datatables;

import com.smartfoxserver.admin.analytics.StatsDataRange;
import com.smartfoxserver.admin.analytics.queries.datatables.data.ApplicationData;
import com.smartfoxserver.admin.analytics.queries.datatables.data.ITableData;
import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Concrete data table query for the per-zone view; all shared plumbing (connection, sending,
 * tracing) comes from BaseDataTableQuery.
 */
public class ApplicationDataTableQuery extends BaseDataTableQuery
{
    public ApplicationDataTableQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String viewId)
    {
        super(reqHandler, conn, viewId);
    }

    /**
     * Both TIME_STAMP bounds are inclusive, so a row stamped exactly at to is counted; unique
     * visitors are distinct USERNAME/ZONE pairs, which within one zone group means distinct
     * usernames.
     */
    private String getQuery1(long from, long to)
    {
        return String.format("SELECT %s, SUM(%s) AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s",
                "ZONE",
                "COUNTER",
                TOTAL_VISITS,

                "USERNAME",
                "ZONE",
                UNIQUE_VISITORS,

                "ANALYTICS",
                "VISIT",

                "TIME_STAMP",
                from,
                "TIME_STAMP",
                to,

                "ZONE");
        
        // Description:
        // Extract total visits and unique visitors for all zones from VISIT table
                
        // Sample dataset
        // -----------------------------------------------------------------
        // USERNAME	ZONE	COUNTER
        // -----------------------------------------------------------------
        // u:100    zone1	2
        // u:20     zone1       1
        // u:100	zone2	1
        // u:20	    smack       7
        // -----------------------------------------------------------------
        
        // Query Output
        // -----------------------------------------------------------
        // ZONE	TOTAL_VISITS	UNIQUE_VISITORS
        // -----------------------------------------------------------
        // zone1    3               2
        // zone2	1               1
        // smack	7               1
        // -----------------------------------------------------------
    }

    /**
     * The IN subquery keeps only VISIT rows whose USERNAME/ZONE pair also appears in USERS within
     * the same range; with the sample above, if only u:100 in zone1 were in USERS, zone1 would get
     * NEW_VISITORS 1 and NEW_VISITS 2.
     */
    private String getQuery2(long from, long to)
    {
        return String.format("SELECT %s, COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND (T1.%s, T1.%s) IN (SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) GROUP BY %s",
                "ZONE",

                "USERNAME",
                "ZONE",
                NEW_VISITORS,

                "COUNTER",
                NEW_VISITS,

                "ANALYTICS",
                "VISIT",

                "TIME_STAMP",
                from,
                "TIME_STAMP",
                to,

                "USERNAME",
                "ZONE",

                "USERNAME",
                "ZONE",

                "ANALYTICS",
                "USERS",

                "TIME_STAMP",
                from,
                "TIME_STAMP",
                to,

                "ZONE");
        
        // Description:
        // Count, for each zone, the visitors found in the USERS table within the same range (new visitors)
        // and the sum of their visits
    }
    
    /**
     * The division runs in SQL on the summed values, e.g. durations 300 and 100 with counters 2
     * and 2 give 400 / 4 = 100.
     */
    private String getQuery3(long from, long to)
    {
        return String.format("SELECT %s, SUM(%s)/SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s",
                "ZONE",

                "DURATION",
                "COUNTER",
                AVG_VISIT_DURATION,

                "ANALYTICS",
                "LOGOUT",

                "TIME_STAMP",
                from,
                "TIME_STAMP",
                to,

                "ZONE");   
        
        // Description:
        // Calculate average visit duration in each zone (total duration / total logouts) from LOGOUT table
    }

    @Override
    public void execute(LocalDateTime rangeFrom, LocalDateTime rangeTo, User requester, boolean traceDuration) throws SQLException
    {
        // Taken before any query so the traced duration covers all three queries plus sending.
        long t1 = System.currentTimeMillis();
        long from = StatsDataRange.dateTimeToMillis(rangeFrom);
        long to = StatsDataRange.dateTimeToMillis(rangeTo);
  
        // Keyed by zone name; the rows created by query 1 define which zones the table contains.
        Map<String, ITableData> data = new HashMap<>();
        String query = null;
        ResultSet rs = null;
        
        // -------------------------------------------------------------------
        // Run query: #1 Total visits & Unique visitors
        // -------------------------------------------------------------------
        query = getQuery1(from, to);
        // getQuery1 never returns null, so executeQuery runs the SELECT and hands back its result
        // set.
        rs = executeQuery(query);

        while (rs.next())
        {
            String zone = rs.getString("ZONE");
            
            ApplicationData ad = new ApplicationData();
            ad.zone = zone;
            ad.visits = rs.getLong(TOTAL_VISITS);
            ad.uniqueVisitors = rs.getLong(UNIQUE_VISITORS);
    
            // GROUP BY ZONE yields one row per zone, so each put adds a new key.
            data.put(zone, ad);
        }

        // Closing the result set also closes its statement, because executeQuery set
        // closeOnCompletion.
        if (rs != null)
            rs.close();
        
        // -------------------------------------------------------------------
        // Run query: #2 New Visitors & % New Visits
        // -------------------------------------------------------------------
        query = getQuery2(from, to);
        rs = executeQuery(query);
        
        while (rs.next())
        {
            String zone = rs.getString("ZONE");
            
            // Query 2 reads a subset of the same in-range VISIT rows as query 1, so its zones
            // should already be in the map; the check only guards the cast and lookup.
            if (data.containsKey(zone))
            {
                ApplicationData ad = (ApplicationData) data.get(zone);
                ad.newVisitors = rs.getLong(NEW_VISITORS);
                
                // Read as double so the ratio below is not truncated, e.g. 2 new visits out of 3
                // total give 66.67 percent.
                double newVisits = rs.getDouble(NEW_VISITS);
                double visits = ad.visits;
                
                // With zero visits the percentage is left unset instead of dividing by zero.
                if (visits > 0)
                    ad.percNewVisits = (newVisits / visits) * 100;
            }
        }
        
        if (rs != null)
            rs.close();
        
        // -----------------------------------------------------------------
        // Run query: #3 Average visit duration
        // -----------------------------------------------------------------
        query = getQuery3(from, to);
        rs = executeQuery(query);
        
        while (rs.next())
        {
            String zone = rs.getString("ZONE");
            
            // Zones that have LOGOUT rows but no VISIT rows in the range are ignored.
            if (data.containsKey(zone))
            {
                ApplicationData ad = (ApplicationData) data.get(zone);                
                ad.avgVisitDuration = rs.getLong(AVG_VISIT_DURATION);
            }
        }
        
        if (rs != null)
            rs.close();
        
        // Sent only after all three passes have merged into the map; tracing follows, so its time
        // includes sending.
        sendDataToClient(requester, viewId, data);
        
        // Trace query duration
        if (traceDuration)
            traceQueryDuration(t1);
    }
}
