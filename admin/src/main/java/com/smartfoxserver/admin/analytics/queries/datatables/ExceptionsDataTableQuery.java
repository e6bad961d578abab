/*
 * Totals exception occurrences in a time range, one row per type and exception text, using a
 * single SQL aggregate over the ANALYTICS EXCEPTION table. Each result row becomes an
 * ExceptionsData entry in a map, the result set is closed, and the map goes to the requester
 * through the base class, followed by an optional duration trace.
 */
package com.smartfoxserver.admin.analytics.queries.datatables;

import com.smartfoxserver.admin.analytics.StatsDataRange;
import com.smartfoxserver.admin.analytics.queries.datatables.data.ExceptionsData;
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
 * Concrete data table query for the exceptions view; unlike the visit tables it needs only one
 * query.
 */
public class ExceptionsDataTableQuery extends BaseDataTableQuery
{
    public ExceptionsDataTableQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String viewId)
    {
        super(reqHandler, conn, viewId);
    }

    /**
     * Both bounds are inclusive; e.g. two rows with the same type and text and counters 3 and 4
     * give TOTAL_EXCEPTIONS 7.
     */
    private String getQuery(long from, long to)
    {
        return String.format("SELECT %s, %s, SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s, %s",
                "TYPE",
                "EXCEPTION",
                "COUNTER",
                TOTAL_EXCEPTIONS,

                "ANALYTICS",
                "EXCEPTION",

                "TIME_STAMP",
                from,
                "TIME_STAMP",
                to,

                "TYPE",
                "EXCEPTION");
        
        // Description:
        // Extract total count for each exception
    }

    @Override
    public void execute(LocalDateTime rangeFrom, LocalDateTime rangeTo, User requester, boolean traceDuration) throws SQLException
    {
        // Taken before the query so the trace covers querying and sending.
        long t1 = System.currentTimeMillis();
        long from = StatsDataRange.dateTimeToMillis(rangeFrom);
        long to = StatsDataRange.dateTimeToMillis(rangeTo);
  
        // Keyed by type and text, as the query groups them, so the same text under two types
        // keeps two rows.
        Map<String, ITableData> data = new HashMap<>();
        String query = null;
        ResultSet rs = null;
        
        // -------------------------------------------------------------------
        // Run query
        // -------------------------------------------------------------------
        query = getQuery(from, to);
        // getQuery never returns null, so a result set comes back to iterate.
        rs = executeQuery(query);

        while (rs.next())
        {
            ExceptionsData ed = new ExceptionsData();
            ed.type = rs.getString("TYPE");
            ed.description = rs.getString("EXCEPTION");
            ed.count = rs.getLong(TOTAL_EXCEPTIONS);
    
            // The key joins type and text with a colon, e.g. type A and text b give "A:b".
            data.put(ed.type + ":" + ed.description, ed);
        }

        // Closing the result set also releases its statement via closeOnCompletion.
        if (rs != null)
            rs.close();

        // Sent once the whole result set has been read.
        sendDataToClient(requester, viewId, data);
        
        // Trace query duration
        if (traceDuration)
            traceQueryDuration(t1);
    }
}
