/*
 * Builds per-country visitor statistics for a time range with the same three-pass pattern as the
 * other visit tables: query 1 creates one DemographicsData row per country code with visits,
 * unique visitors and country name, and queries 2 and 3 add new-visitor and duration figures only
 * to countries already present. Country names come from a LEFT JOIN against the COUNTRY table.
 * Every result set is closed before the next query, and the map is sent through the base class at
 * the end.
 */
package com.smartfoxserver.admin.analytics.queries.datatables;

import com.smartfoxserver.admin.analytics.StatsDataRange;
import com.smartfoxserver.admin.analytics.queries.datatables.data.DemographicsData;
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
 * Concrete data table query for the per-country view.
 */
public class DemographicsDataTableQuery extends BaseDataTableQuery
{
    public DemographicsDataTableQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String viewId)
    {
        super(reqHandler, conn, viewId);
    }

    /**
     * The LEFT JOIN keeps visits whose code has no COUNTRY row, so such countries still appear,
     * with a null name; unique visitors are distinct USERNAME/ZONE pairs, so one username seen in
     * two zones counts twice.
     */
    private String getQuery1(long from, long to)
    {
        return String.format("SELECT %s, %s, SUM(%s) AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s LEFT JOIN %s.%s ON %s.%s.%s=%s.%s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s, %s",
                "COUNTRY",
                "COUNTRY_NAME",
                "COUNTER",
                TOTAL_VISITS,

                "USERNAME",
                "ZONE",
                UNIQUE_VISITORS,

                "ANALYTICS",
                "VISIT",

                "ANALYTICS",
                "COUNTRY",

                "ANALYTICS",
                "VISIT",
                "COUNTRY",
                "ANALYTICS",
                "COUNTRY",
                "COUNTRY",

                "TIME_STAMP",
                from,
                "TIME_STAMP",
                to,

                "COUNTRY",
                "COUNTRY_NAME");
        
        // Description:
        // Extract total visits and unique visitors (distinct username/zone pairs) for all countries
        //     from VISIT table, joined with COUNTRY table to get the country name
    }

    /**
     * Reads country straight from VISIT with no join, so its rows match query 1 by code alone; the
     * IN subquery keeps only pairs also present in USERS within the same range.
     */
    private String getQuery2(long from, long to)
    {
        return String.format("SELECT %s, COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND (T1.%s, T1.%s) IN (SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) GROUP BY %s",
                "COUNTRY",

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

                "COUNTRY");
        
        // Description:
        // Count, for each country, the visitors found in the USERS table within the same range (new visitors)
        // and the sum of their visits
    }
    
    /**
     * Grouped by the COUNTRY column of LOGOUT, so its codes must match those in VISIT to be
     * merged.
     */
    private String getQuery3(long from, long to)
    {
        return String.format("SELECT %s, SUM(%s)/SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s",
                "COUNTRY",

                "DURATION",
                "COUNTER",
                AVG_VISIT_DURATION,

                "ANALYTICS",
                "LOGOUT",

                "TIME_STAMP",
                from,
                "TIME_STAMP",
                to,

                "COUNTRY");   
        
        // Description:
        // Calculate average visit duration for each country (total duration / total logouts) from LOGOUT table
    }

    @Override
    public void execute(LocalDateTime rangeFrom, LocalDateTime rangeTo, User requester, boolean traceDuration) throws SQLException
    {
        // Started before the queries so the trace covers the whole method, sending included.
        long t1 = System.currentTimeMillis();
        long from = StatsDataRange.dateTimeToMillis(rangeFrom);
        long to = StatsDataRange.dateTimeToMillis(rangeTo);
  
        // Keyed by country code; query 1 decides which countries appear in the table.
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
            String countryCode = rs.getString("COUNTRY");
            
            DemographicsData dd = new DemographicsData();
            dd.country = countryCode;
            // Null when the LEFT JOIN found no matching COUNTRY row.
            dd.countryName = rs.getString("COUNTRY_NAME");
            dd.visits = rs.getLong(TOTAL_VISITS);
            dd.uniqueVisitors = rs.getLong(UNIQUE_VISITORS);
    
            data.put(countryCode, dd);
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
            String countryCode = rs.getString("COUNTRY");
            
            // Query 2 reads a subset of query 1's in-range VISIT rows, so a missing key is not
            // expected; the check guards the lookup.
            if (data.containsKey(countryCode))
            {
                DemographicsData dd = (DemographicsData) data.get(countryCode);
                dd.newVisitors = rs.getLong(NEW_VISITORS);
                
                // Double arithmetic keeps the fraction, e.g. 5 new visits out of 20 total give 25
                // percent.
                double newVisits = rs.getDouble(NEW_VISITS);
                double visits = dd.visits;
                
                // Zero visits leave percNewVisits unset instead of dividing by zero.
                if (visits > 0)
                    dd.percNewVisits = (newVisits / visits) * 100;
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
            String countryCode = rs.getString("COUNTRY");
            
            // Countries seen only in LOGOUT within the range are dropped.
            if (data.containsKey(countryCode))
            {
                DemographicsData dd = (DemographicsData) data.get(countryCode);                
                dd.avgVisitDuration = rs.getLong(AVG_VISIT_DURATION);
            }
        }
        
        if (rs != null)
            rs.close();
        
        // Runs after all three merges; the optional trace comes last, so its time includes
        // sending.
        sendDataToClient(requester, viewId, data);
        
        // Trace query duration
        if (traceDuration)
            traceQueryDuration(t1);
    }
}
