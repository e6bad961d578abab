/*
 * Builds visitor statistics per client platform and version for a time range using three SQL
 * aggregates over the ANALYTICS tables. Query 1 creates one TechnologyData row per
 * platform/version pair with visits and unique visitors. Query 2 adds new visitors and the
 * percentage of new visits, and query 3 adds average visit duration, both only to pairs already
 * present. Rows are keyed as "platform:version", a key rebuilt the same way in each pass so the
 * passes line up. The map is then sent to the requester through the base class.
 */
package com.smartfoxserver.admin.analytics.queries.datatables;

import com.smartfoxserver.admin.analytics.StatsDataRange;
import com.smartfoxserver.admin.analytics.queries.datatables.data.ITableData;
import com.smartfoxserver.admin.analytics.queries.datatables.data.TechnologyData;
import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.User;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Concrete data table query for the client technology view.
 */
public class TechnologyDataTableQuery extends BaseDataTableQuery
{
    public TechnologyDataTableQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String viewId)
    {
        super(reqHandler, conn, viewId);
    }

    /**
     * Groups in-range VISIT rows by platform and version, summing COUNTER as total visits and
     * counting distinct USERNAME/ZONE pairs as unique visitors; both bounds are inclusive.
     */
    private String getQuery1(long from, long to)
    {
        return String.format("SELECT %s, %s, SUM(%s) AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s, %s",
                "CLIENT_PLATFORM",
                "CLIENT_VERSION",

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

                "CLIENT_PLATFORM",
                "CLIENT_VERSION"
                );
    }

    /**
     * Same grouping as query 1, limited to USERNAME/ZONE pairs that also appear in USERS within
     * the same range, giving the new-visitor count and the sum of their visits.
     */
    private String getQuery2(long from, long to)
    {
        return String.format("SELECT %s, %s, COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND (T1.%s, T1.%s) IN (SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) GROUP BY %s, %s",
                "CLIENT_PLATFORM",
                "CLIENT_VERSION",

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

                "CLIENT_PLATFORM",
                "CLIENT_VERSION"
                );
    }
    
    /**
     * Groups LOGOUT rows by the same two columns, so its keys line up with query 1's.
     */
    private String getQuery3(long from, long to)
    {
        return String.format("SELECT %s, %s, SUM(%s)/SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s, %s",
                "CLIENT_PLATFORM",
                "CLIENT_VERSION",

                "DURATION",
                "COUNTER",
                AVG_VISIT_DURATION,

                "ANALYTICS",
                "LOGOUT",

                "TIME_STAMP",
                from,
                "TIME_STAMP",
                to,

                "CLIENT_PLATFORM",
                "CLIENT_VERSION"
                );   
        
        // Description:
        // Calculate average visit duration for each platform & version
    }

    @Override
    public void execute(LocalDateTime rangeFrom, LocalDateTime rangeTo, User requester, boolean traceDuration) throws SQLException
    {
        // Started before the queries so the trace covers all three plus sending.
        long t1 = System.currentTimeMillis();
        long from = StatsDataRange.dateTimeToMillis(rangeFrom);
        long to = StatsDataRange.dateTimeToMillis(rangeTo);
  
        // Keyed by "platform:version"; query 1 decides which pairs the table holds.
        Map<String, ITableData> data = new HashMap<>();
        String query = null;
        ResultSet rs = null;
        
        // -------------------------------------------------------------------
        // Run query: #1 Total visits & Unique visitors
        // -------------------------------------------------------------------
        query = getQuery1(from, to);
        rs = executeQuery(query);

        while (rs.next())
        {
            // String concatenation turns a null column into the text "null", so a row with no
            // version still gets a key, e.g. "null" as version gives "X:null".
            String client = rs.getString("CLIENT_PLATFORM") + ":" + rs.getString("CLIENT_VERSION");
            
            TechnologyData td = new TechnologyData();
            // The columns are read again instead of splitting the key, so the stored values keep
            // any colon they contain.
            td.clientPlatform = rs.getString("CLIENT_PLATFORM");
            td.clientVersion = rs.getString("CLIENT_VERSION");
            td.visits = rs.getLong(TOTAL_VISITS);
            td.uniqueVisitors = rs.getLong(UNIQUE_VISITORS);
    
            data.put(client, td);
        }

        // Closing the result set also closes its statement through closeOnCompletion.
        if (rs != null)
            rs.close();
        
        // -------------------------------------------------------------------
        // Run query: #2 New Visitors & % New Visits
        // -------------------------------------------------------------------
        query = getQuery2(from, to);
        rs = executeQuery(query);
        
        while (rs.next())
        {
            // Rebuilt exactly as in query 1 so the lookup below finds the same entry.
            String client = rs.getString("CLIENT_PLATFORM") + ":" + rs.getString("CLIENT_VERSION");
            
            // Query 2 reads a subset of query 1's in-range VISIT rows, so a missing key is not
            // expected; the check guards the cast.
            if (data.containsKey(client))
            {
                TechnologyData td = (TechnologyData) data.get(client);
                td.newVisitors = rs.getLong(NEW_VISITORS);
                
                // Double arithmetic keeps the fraction, e.g. 1 new visit out of 4 total gives 25
                // percent.
                double newVisits = rs.getDouble(NEW_VISITS);
                double visits = td.visits;
                
                // Zero visits leave percNewVisits unset instead of dividing by zero.
                if (visits > 0)
                    td.percNewVisits = (newVisits / visits) * 100;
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
            String client = rs.getString("CLIENT_PLATFORM") + ":" + rs.getString("CLIENT_VERSION");
            
            // Pairs seen only in LOGOUT within the range are ignored.
            if (data.containsKey(client))
            {
                TechnologyData td = (TechnologyData) data.get(client);                
                td.avgVisitDuration = rs.getLong(AVG_VISIT_DURATION);
            }
        }
        
        if (rs != null)
            rs.close();
        
        // Runs after all three merges; the trace follows, so its time includes sending.
        sendDataToClient(requester, viewId, data);
        
        // Trace query duration
        if (traceDuration)
            traceQueryDuration(t1);
    }
}
