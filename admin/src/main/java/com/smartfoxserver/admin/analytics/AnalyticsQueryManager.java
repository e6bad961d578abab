/*
 * Turns a statistics request from the admin analytics module into database queries and sends the
 * results to the requesting user through the request handler. Metric requests run one query object
 * per group of related metrics. Chart requests pick one query by metric id, or combine two queries
 * into a percentage series. Data table requests pick one query by view name. Every call borrows a
 * fresh connection from the database manager and closes it in a finally block, and runs its
 * queries in sequence on that connection. A shared volatile interrupt flag lets another thread
 * make later queries be skipped and logged instead of run.
 */
package com.smartfoxserver.admin.analytics;

import com.smartfoxserver.admin.analytics.queries.charts.AvgCCUChartQuery;
import com.smartfoxserver.admin.analytics.queries.charts.AvgVisitDurationChartQuery;
import com.smartfoxserver.admin.analytics.queries.charts.BaseChartQuery;
import com.smartfoxserver.admin.analytics.queries.charts.ChartData;
import com.smartfoxserver.admin.analytics.queries.charts.ContactsChartQuery;
import com.smartfoxserver.admin.analytics.queries.charts.ExceptionsChartQuery;
import com.smartfoxserver.admin.analytics.queries.charts.NewVisitorsChartQuery;
import com.smartfoxserver.admin.analytics.queries.charts.NewVisitsChartQuery;
import com.smartfoxserver.admin.analytics.queries.charts.UniqueExceptionsChartQuery;
import com.smartfoxserver.admin.analytics.queries.charts.UniqueVisitorsChartQuery;
import com.smartfoxserver.admin.analytics.queries.charts.VisitsChartQuery;
import com.smartfoxserver.admin.analytics.queries.datatables.ApplicationDataTableQuery;
import com.smartfoxserver.admin.analytics.queries.datatables.DemographicsDataTableQuery;
import com.smartfoxserver.admin.analytics.queries.datatables.ExceptionsDataTableQuery;
import com.smartfoxserver.admin.analytics.queries.datatables.TechnologyDataTableQuery;
import com.smartfoxserver.admin.analytics.queries.metrics.AvgRoomDurationMetricQuery;
import com.smartfoxserver.admin.analytics.queries.metrics.AvgVisitDurationMetricQuery;
import com.smartfoxserver.admin.analytics.queries.metrics.CCUMetricQuery;
import com.smartfoxserver.admin.analytics.queries.metrics.ContactsMetricQuery;
import com.smartfoxserver.admin.analytics.queries.metrics.ExceptionsMetricQuery;
import com.smartfoxserver.admin.analytics.queries.metrics.NewVisitorsMetricQuery;
import com.smartfoxserver.admin.analytics.queries.metrics.RoomJoinsMetricQuery;
import com.smartfoxserver.admin.analytics.queries.metrics.RoomsCreatedMetricQuery;
import com.smartfoxserver.admin.analytics.queries.metrics.VisitsMetricQuery;
import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.db.IDBManager;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Each public method returns the elapsed wall-clock time of its queries in milliseconds, measured
 * with System.currentTimeMillis, so callers can report how long a request took.
 */
public class AnalyticsQueryManager
{
    /**
     * Receives both the debug traces, through trace, and every chart payload, through onDataReady;
     * the query objects are given the same handler and connection.
     */
    private AnalyticsModuleReqHandler reqHandler;
    private IDBManager dbManager;
    /**
     * Volatile so that a true written by interrupt on one thread is seen by a query loop running
     * on another thread; it is read before each query group, not during a running query.
     */
    private volatile boolean doInterrupt;


    public AnalyticsQueryManager(AnalyticsModuleReqHandler reqHandler, IDBManager dbManager)
    {
        this.reqHandler = reqHandler;
        this.dbManager = dbManager;
    }

    /**
     * Does not stop a query that is already executing; it only makes the next interrupt checks in
     * getMetrics, processChartData, processCombinedChartData and getDataTable skip their work.
     */
    public void interrupt()
    {
        doInterrupt = true;
    }

    /**
     * Runs up to nine query groups in a fixed order, and only those whose keys appear in
     * reqMetrics; the filter, range and requester are passed unchanged to each query, which is
     * expected to deliver its own results. The version argument is not read here. Returns elapsed
     * milliseconds, or throws the first SQLException, in which case the later groups do not run.
     */
    public long getMetrics(ISFSObject filter, ISFSObject reqMetrics, StatsDataRange sdr, User requester, String version, Boolean traceDuration) throws SQLException
    {
        // Borrowed for this call only; the finally block below closes it on both the normal and
        // the exception path.
        Connection conn = dbManager.getConnection();
        try
        {
            // Timing starts after the connection is obtained, so pool wait time is not part of the
            // returned value.
            long t0 = System.currentTimeMillis();

            if(traceDuration)
                traceDataGetBegin(sdr, false);

            // Each group copies just its own keys, with their bool arrays, into a new sub-request
            // object, so a query object sees only the metrics it computes and not the rest of the
            // request.
            if(reqMetrics.containsKey(Metric.CONTACTS.getValue()))
            {
                ISFSObject subReqMetrics = new SFSObject();
                subReqMetrics.putBoolArray(Metric.CONTACTS.getValue(), reqMetrics.getBoolArray(Metric.CONTACTS.getValue()));

                if (!doInterrupt)
                {
                    ContactsMetricQuery query = new ContactsMetricQuery(reqHandler, conn);
                    query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
                }
                else
                    traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
            }

            // Visits, unique visitors and the second new-visits percentage share one query object,
            // so requesting any of the three runs it once with whichever of the keys are present.
            if(reqMetrics.containsKey(Metric.VISITS.getValue()) ||
                    reqMetrics.containsKey(Metric.UNIQUE_VISITORS.getValue()) ||
                    reqMetrics.containsKey(Metric.PERC_NEW_VISITS_2.getValue()))
            {
                ISFSObject subReqMetrics = new SFSObject();

                if(reqMetrics.containsKey(Metric.VISITS.getValue()))
                    subReqMetrics.putBoolArray(Metric.VISITS.getValue(), reqMetrics.getBoolArray(Metric.VISITS.getValue()));

                if(reqMetrics.containsKey(Metric.UNIQUE_VISITORS.getValue()))
                    subReqMetrics.putBoolArray(Metric.UNIQUE_VISITORS.getValue(), reqMetrics.getBoolArray(Metric.UNIQUE_VISITORS.getValue()));

                if(reqMetrics.containsKey(Metric.PERC_NEW_VISITS_2.getValue()))
                    subReqMetrics.putBoolArray(Metric.PERC_NEW_VISITS_2.getValue(), reqMetrics.getBoolArray(Metric.PERC_NEW_VISITS_2.getValue()));

                // Checked per group, so an interrupt during the visits query still lets that query
                // finish but skips every group after it; skipped keys are logged joined with
                // slashes, such as two keys as "a/b".
                if (!doInterrupt)
                {
                    VisitsMetricQuery query = new VisitsMetricQuery(reqHandler, conn);
                    query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
                }
                else
                    traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
            }

            if(reqMetrics.containsKey(Metric.NEW_VISITORS.getValue()) || reqMetrics.containsKey(Metric.NEW_VISITORS_VISITS.getValue()))
            {
                ISFSObject subReqMetrics = new SFSObject();

                if(reqMetrics.containsKey(Metric.NEW_VISITORS.getValue()))
                    subReqMetrics.putBoolArray(Metric.NEW_VISITORS.getValue(), reqMetrics.getBoolArray(Metric.NEW_VISITORS.getValue()));

                if(reqMetrics.containsKey(Metric.NEW_VISITORS_VISITS.getValue()))
                    subReqMetrics.putBoolArray(Metric.NEW_VISITORS_VISITS.getValue(), reqMetrics.getBoolArray(Metric.NEW_VISITORS_VISITS.getValue()));

                if (!doInterrupt)
                {
                    NewVisitorsMetricQuery query = new NewVisitorsMetricQuery(reqHandler, conn);
                    query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
                }
                else
                    traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
            }

            if(reqMetrics.containsKey(Metric.AVG_VISIT_DURATION.getValue()))
            {
                ISFSObject subReqMetrics = new SFSObject();
                subReqMetrics.putBoolArray(Metric.AVG_VISIT_DURATION.getValue(), reqMetrics.getBoolArray(Metric.AVG_VISIT_DURATION.getValue()));

                if (!doInterrupt)
                {
                    AvgVisitDurationMetricQuery query = new AvgVisitDurationMetricQuery(reqHandler, conn);
                    query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
                }
                else
                    traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
            }

            // Average and peak concurrent users come from one query object, as do rooms created
            // and game-room percentage below, and total and unique exceptions further down.
            if(reqMetrics.containsKey(Metric.AVG_CCU.getValue()) || reqMetrics.containsKey(Metric.PEAK_CCU.getValue()))
            {
                ISFSObject subReqMetrics = new SFSObject();

                if(reqMetrics.containsKey(Metric.AVG_CCU.getValue()))
                    subReqMetrics.putBoolArray(Metric.AVG_CCU.getValue(), reqMetrics.getBoolArray(Metric.AVG_CCU.getValue()));

                if(reqMetrics.containsKey(Metric.PEAK_CCU.getValue()))
                    subReqMetrics.putBoolArray(Metric.PEAK_CCU.getValue(), reqMetrics.getBoolArray(Metric.PEAK_CCU.getValue()));

                if (!doInterrupt)
                {
                    CCUMetricQuery query = new CCUMetricQuery(reqHandler, conn);
                    query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
                }
                else
                    traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
            }

            if(reqMetrics.containsKey(Metric.ROOMS_CREATED.getValue()) || reqMetrics.containsKey(Metric.PERC_GAME_ROOMS.getValue()))
            {
                ISFSObject subReqMetrics = new SFSObject();

                if(reqMetrics.containsKey(Metric.ROOMS_CREATED.getValue()))
                    subReqMetrics.putBoolArray(Metric.ROOMS_CREATED.getValue(), reqMetrics.getBoolArray(Metric.ROOMS_CREATED.getValue()));

                if(reqMetrics.containsKey(Metric.PERC_GAME_ROOMS.getValue()))
                    subReqMetrics.putBoolArray(Metric.PERC_GAME_ROOMS.getValue(), reqMetrics.getBoolArray(Metric.PERC_GAME_ROOMS.getValue()));

                if (!doInterrupt)
                {
                    RoomsCreatedMetricQuery query = new RoomsCreatedMetricQuery(reqHandler, conn);
                    query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
                }
                else
                    traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
            }

            if(reqMetrics.containsKey(Metric.AVG_ROOM_DURATION.getValue()))
            {
                ISFSObject subReqMetrics = new SFSObject();
                subReqMetrics.putBoolArray(Metric.AVG_ROOM_DURATION.getValue(), reqMetrics.getBoolArray(Metric.AVG_ROOM_DURATION.getValue()));

                if (!doInterrupt)
                {
                    AvgRoomDurationMetricQuery query = new AvgRoomDurationMetricQuery(reqHandler, conn);
                    query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
                }
                else
                    traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
            }

            if(reqMetrics.containsKey(Metric.ROOM_JOINS.getValue()))
            {
                ISFSObject subReqMetrics = new SFSObject();
                subReqMetrics.putBoolArray(Metric.ROOM_JOINS.getValue(), reqMetrics.getBoolArray(Metric.ROOM_JOINS.getValue()));

                if (!doInterrupt)
                {
                    RoomJoinsMetricQuery query = new RoomJoinsMetricQuery(reqHandler, conn);
                    query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
                }
                else
                    traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
            }

            if(reqMetrics.containsKey(Metric.EXCEPTIONS.getValue()) || reqMetrics.containsKey(Metric.UNIQUE_EXCEPTIONS.getValue()))
            {
                ISFSObject subReqMetrics = new SFSObject();

                if(reqMetrics.containsKey(Metric.EXCEPTIONS.getValue()))
                    subReqMetrics.putBoolArray(Metric.EXCEPTIONS.getValue(), reqMetrics.getBoolArray(Metric.EXCEPTIONS.getValue()));

                if(reqMetrics.containsKey(Metric.UNIQUE_EXCEPTIONS.getValue()))
                    subReqMetrics.putBoolArray(Metric.UNIQUE_EXCEPTIONS.getValue(), reqMetrics.getBoolArray(Metric.UNIQUE_EXCEPTIONS.getValue()));

                if (!doInterrupt)
                {
                    ExceptionsMetricQuery query = new ExceptionsMetricQuery(reqHandler, conn);
                    query.execute(subReqMetrics, filter, sdr, requester, traceDuration);
                }
                else
                    traceQuerySkipped(StringUtils.join(subReqMetrics.getKeys(), "/"), false);
            }

            // Covers all groups together, including skipped ones, which cost almost nothing.
            long elapsed = System.currentTimeMillis() - t0;

            if(traceDuration)
                traceDataGetEnd(elapsed, false);

            return elapsed;
        }
        finally
        {
            // Resetting here means a cancel applies to one metric request only, not to the next one,
            // even when a query fails.
            doInterrupt = false;
            conn.close();
        }
    }

    /**
     * Draws one chart, chosen by the "id" key of reqChart, for the main range, the compare range
     * or both, using "unit" as the time bucket. An id that matches none of the branches runs no
     * query but still opens a connection and returns the elapsed time.
     */
    public long getChart(ISFSObject reqChart, ISFSObject filter, StatsDataRange sdr, User requester, String version, Boolean traceDuration) throws SQLException
    {
        String metricId = reqChart.getString("id");
        Boolean getMain = reqChart.getBool("main");
        // The comparison series is drawn only when the client asks for it and the range itself
        // holds a comparison period.
        Boolean getCompare = reqChart.getBool("comp") && sdr.doCompare();
        String unit = reqChart.getString("unit");

        // Returns before borrowing a connection, so a request for neither series costs no database
        // work and reports zero milliseconds.
        if(!getMain && !getCompare)
            return 0;

        Connection conn = dbManager.getConnection();
        try
        {
            long t0 = System.currentTimeMillis();

            if(traceDuration)
                traceDataGetBegin(sdr, true);

            if(metricId.equals(Metric.CONTACTS.getValue()))
            {
                ContactsChartQuery query = new ContactsChartQuery(reqHandler, conn, metricId);
                processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
            }

            if(metricId.equals(Metric.VISITS.getValue()))
            {
                VisitsChartQuery query = new VisitsChartQuery(reqHandler, conn, metricId);
                processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
            }

            if(metricId.equals(Metric.UNIQUE_VISITORS.getValue()))
            {
                UniqueVisitorsChartQuery query = new UniqueVisitorsChartQuery(reqHandler, conn, metricId);
                processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
            }

            if(metricId.equals(Metric.NEW_VISITORS.getValue()))
            {
                NewVisitorsChartQuery query = new NewVisitorsChartQuery(reqHandler, conn, metricId);
                processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
            }

            // The first new-visits percentage has no single query: it runs a new-visitor-visits
            // query and a visits query, each tagged with a bracketed sub-id for tracing, and
            // divides them point by point into one percentage series sent under the plain metric
            // id.
            if(metricId.equals(Metric.PERC_NEW_VISITS_1.getValue()))
            {
                NewVisitsChartQuery query1 = new NewVisitsChartQuery(reqHandler, conn, metricId + "[" + Metric.NEW_VISITORS_VISITS.getValue() + "]");
                VisitsChartQuery query2 = new VisitsChartQuery(reqHandler, conn, metricId + "[" + Metric.VISITS.getValue() + "]");
                processCombinedChartData(metricId, query1, query2, "perc", getMain, getCompare, sdr, unit, filter, requester, traceDuration);
            }

            if(metricId.equals(Metric.AVG_VISIT_DURATION.getValue()))
            {
                AvgVisitDurationChartQuery query = new AvgVisitDurationChartQuery(reqHandler, conn, metricId);
                processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
            }

            if(metricId.equals(Metric.AVG_CCU.getValue()))
            {
                AvgCCUChartQuery query = new AvgCCUChartQuery(reqHandler, conn, metricId);
                processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
            }

            if(metricId.equals(Metric.EXCEPTIONS.getValue()))
            {
                ExceptionsChartQuery query = new ExceptionsChartQuery(reqHandler, conn, metricId);
                processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
            }

            if(metricId.equals(Metric.UNIQUE_EXCEPTIONS.getValue()))
            {
                UniqueExceptionsChartQuery query = new UniqueExceptionsChartQuery(reqHandler, conn, metricId);
                processChartData(query, getMain, getCompare, sdr, unit, filter, requester, traceDuration);
            }

            long elapsed = System.currentTimeMillis() - t0;

            if(traceDuration)
                traceDataGetEnd(elapsed, true);

            return elapsed;
        }
        finally
        {
            conn.close();
        }
    }

    /**
     * Fills one table for the main date range only; the compare range of sdr is never used. The
     * version argument is not read.
     */
    public long getDataTable(String viewId, StatsDataRange sdr, User requester, String version, Boolean traceDuration) throws SQLException
    {
        Connection conn = dbManager.getConnection();
        try
        {
            long t0 = System.currentTimeMillis();

            // Read once before dispatch, so an interrupt during the table query has no effect on
            // it.
            if (!doInterrupt)
            {
                // A view name other than the four handled here runs nothing and returns only the
                // time spent on the flag check.
                if(viewId.equals("demographics"))
                {
                    DemographicsDataTableQuery query = new DemographicsDataTableQuery(reqHandler, conn, viewId);
                    query.execute(sdr.mainFrom, sdr.mainTo, requester, traceDuration);
                }
                else if(viewId.equals("technology"))
                {
                    TechnologyDataTableQuery query = new TechnologyDataTableQuery(reqHandler, conn, viewId);
                    query.execute(sdr.mainFrom, sdr.mainTo, requester, traceDuration);
                }
                else if(viewId.equals("application"))
                {
                    ApplicationDataTableQuery query = new ApplicationDataTableQuery(reqHandler, conn, viewId);
                    query.execute(sdr.mainFrom, sdr.mainTo, requester, traceDuration);
                }
                else if(viewId.equals("exceptions"))
                {
                    ExceptionsDataTableQuery query = new ExceptionsDataTableQuery(reqHandler, conn, viewId);
                    query.execute(sdr.mainFrom, sdr.mainTo, requester, traceDuration);
                }
            }

            return System.currentTimeMillis() - t0;
        }
        finally
        {
            conn.close();
        }
    }

    /**
     * For each requested series this runs the query, builds the full list of time buckets for that
     * range, and sends them as a separate payload, so a main-plus-compare request reaches the
     * client as two onDataReady calls, main first.
     */
    private void processChartData(BaseChartQuery query, boolean getMain, boolean getCompare, StatsDataRange sdr, String unit, ISFSObject filter, User requester, boolean traceDuration) throws SQLException
    {
        if(!doInterrupt)
        {
            ChartData chartData;
            List<LocalDateTime> chartRange;

            if (getMain)
            {
                // The "main" or "comp" label passed to execute becomes the series type that
                // sendChartData puts in the payload, which lets the client tell the two series
                // apart.
                chartData = query.execute("main", sdr.mainFrom, sdr.mainTo, unit, filter, traceDuration);
                chartRange = getChartRange(sdr.mainFrom, sdr.mainTo, unit);
                sendChartData(chartData, chartRange, requester);
            }

            if (getCompare)
            {
                chartData = query.execute("comp", sdr.compareFrom, sdr.compareTo, unit, filter, traceDuration);
                chartRange = getChartRange(sdr.compareFrom, sdr.compareTo, unit);
                sendChartData(chartData, chartRange, requester);
            }
        }
        else
            traceQuerySkipped(query.getMetricId(), true);
    }

    /**
     * Runs both queries for a range before combining them, so the interrupt check happens once for
     * the whole pair and never leaves one half of a percentage computed. Both series use the same
     * bucket list, which is what lets combineChartData match their points by timestamp.
     */
    private void processCombinedChartData(String metricId, BaseChartQuery query1, BaseChartQuery query2, String operation, boolean getMain, boolean getCompare, StatsDataRange sdr, String unit, ISFSObject filter, User requester, boolean traceDuration) throws SQLException
    {
        if(!doInterrupt)
        {
            ChartData chartData1, chartData2, chartData;
            List<LocalDateTime> chartRange;

            if (getMain)
            {
                chartData1 = query1.execute("main", sdr.mainFrom, sdr.mainTo, unit, filter, traceDuration);
                chartData2 = query2.execute("main", sdr.mainFrom, sdr.mainTo, unit, filter, traceDuration);
                chartRange = getChartRange(sdr.mainFrom, sdr.mainTo, unit);
                chartData = combineChartData(metricId, "main", chartData1, chartData2, operation, chartRange);
                sendChartData(chartData, chartRange, requester);
            }

            if (getCompare)
            {
                chartData1 = query1.execute("comp", sdr.compareFrom, sdr.compareTo, unit, filter, traceDuration);
                chartData2 = query2.execute("comp", sdr.compareFrom, sdr.compareTo, unit, filter, traceDuration);
                chartRange = getChartRange(sdr.compareFrom, sdr.compareTo, unit);
                chartData = combineChartData(metricId, "comp", chartData1, chartData2, operation, chartRange);
                sendChartData(chartData, chartRange, requester);
            }
        }
        else
            traceQuerySkipped(metricId, true);
    }

    /**
     * Logged at debug level before any query, with the range in its toString form.
     */
    private void traceDataGetBegin(StatsDataRange sdr, boolean isChart)
    {
        String msg = "Retrieving " + (isChart ? "chart" : "metrics") + " data, range: " + sdr.toString();
        reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
    }

    private void traceDataGetEnd(long elapsed, boolean isChart)
    {
        // Converts milliseconds to seconds as a double, so an elapsed time of 1530 prints as 1.53
        // seconds.
        String msg = "Total " + (isChart ? "chart" : "metric") + " queries duration: " + (elapsed / 1000.0) + " seconds";
        reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
    }

    private void traceQuerySkipped(String queryName, boolean isChart)
    {
        // Used for both skipped metric groups and skipped charts; the wording says the skip came
        // from a user request because only interrupt sets the flag.
        reqHandler.trace(ExtensionLogLevel.DEBUG, "'" + queryName + "' " + (isChart ? "chart" : "metric") + " query skipped due to user request");
    }

    /**
     * Lists every bucket start between the two dates, both ends included, with the dates first
     * aligned to the bucket boundary; the result is the x axis of a chart and the key set for
     * combining series. The unit must be HH, DD, WW or MM. If the end aligns before the start, the
     * span is negative and the list is empty.
     */
    private List<LocalDateTime> getChartRange(LocalDateTime startDate, LocalDateTime endDate, String unit)
    {
        List<LocalDateTime> dates = new ArrayList<>();
        long span = 0;
        ChronoUnit cu = null;

        // Hourly buckets keep the start time as given; for 10:00 to 13:00 the span is three hours
        // and the list has four entries, 10:00 through 13:00. Because toHours truncates, 10:00 to
        // 13:59 gives the same four entries.
        if(unit.equals("HH"))
        {
            // Return an inclusive hourly range of LocalDateTime

            span = Duration.between(startDate, endDate).toHours();
            cu = ChronoUnit.HOURS;
        }
        else if(unit.equals("DD"))
        {
            // Return an inclusive daily range of LocalDateTime with hour set to 0

            startDate = startDate.withHour(0);
            // Only the hour is zeroed, so minutes and seconds of the inputs carry into every
            // bucket; the query results must use the same timestamps for sendChartData to find
            // them.
            endDate = endDate.withHour(0);
            span = Duration.between(startDate, endDate).toDays();
            cu = ChronoUnit.DAYS;
        }
        else if(unit.equals("WW"))
        {
            // Return an inclusive weekly range of LocalDateTime with hour set to 0 (Sunday is start of week)

            startDate = startDate.withHour(0);

            // previousOrSame(MONDAY) moves back to the Monday of the same week, and one day less
            // gives the Sunday before it; a Wednesday therefore maps to the Sunday three days
            // earlier, and a Saturday to the Sunday six days earlier.
            if(startDate.getDayOfWeek() != DayOfWeek.SUNDAY)
                startDate = startDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusDays(1);

            endDate = endDate.withHour(0);

            if(endDate.getDayOfWeek() != DayOfWeek.SUNDAY)
                endDate = endDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusDays(1);

            // Both dates now fall on Sundays, so this counts whole weeks; Sunday the 1st to Sunday
            // the 15th gives two and a list of three Sundays.
            span = ChronoUnit.WEEKS.between(startDate, endDate);
            cu = ChronoUnit.WEEKS;
        }
        else if(unit.equals("MM"))
        {
            // Return an inclusive monthly range of LocalDateTime with hour set to 0 on the 1st of the month

            startDate = startDate.withHour(0).withDayOfMonth(1);
            endDate = endDate.withHour(0).withDayOfMonth(1);
            // Both dates are on the 1st, so a range from the 20th of one month to the 3rd of the
            // next gives a span of one and two monthly entries.
            span = ChronoUnit.MONTHS.between(startDate, endDate);
            cu = ChronoUnit.MONTHS;
        }

        // The less-than-or-equal bound makes the range inclusive, so equal aligned dates yield a
        // single bucket.
        for(int i=0; i<=span; i++)
        {
            LocalDateTime d = startDate.plus(i, cu);
            dates.add(d);
        }

        return dates;
    }

    /**
     * Builds a new series holding one value for every bucket in chartRange, keyed by the same
     * timestamps, so buckets missing from either input still get a point. Only the "perc"
     * operation is computed; any other operation string gives zero at every point.
     */
    private ChartData combineChartData(String metricId, String valueType, ChartData chartData1, ChartData chartData2, String operation, List<LocalDateTime> chartRange)
    {
        ChartData chartData = new ChartData();
        chartData.metricId = metricId;
        chartData.valueType = valueType;
        chartData.data = new HashMap<>();

        for(int i=0; i<chartRange.size(); i++)
        {
            LocalDateTime ldt = chartRange.get(i);
            // Lookups rely on LocalDateTime equality, so a query row whose timestamp differs from
            // the bucket by even a minute is treated as missing.
            Double value1 = chartData1.data.get(ldt), value2 = chartData2.data.get(ldt);

            if(value1 == null) value1 = 0.0;
            if(value2 == null) value2 = 0.0;

            double value = 0;

            // A bucket with no denominator value gives 0 instead of dividing by zero; 30
            // new-visitor visits out of 120 visits gives (30 / 120) * 100 = 25.0.
            if(operation.equals("perc") && value2 > 0)
                value = (value1 / value2) * 100;

            chartData.data.put(ldt, value);
        }

        return chartData;
    }

    /**
     * Sends x and y as parallel arrays of equal length, one entry per bucket in order, so the
     * client can pair them by index; the metric id and the main or comp type identify the series.
     */
    private void sendChartData(ChartData chartData, List<LocalDateTime> chartRange, User requester)
    {
        ISFSArray x = new SFSArray(), y = new SFSArray();

        for(int i=0; i<chartRange.size(); i++)
        {
            LocalDateTime ldt = chartRange.get(i);
            Double value = chartData.data.get(ldt);
            // A bucket with no row from the query is plotted as zero, which keeps the axis
            // continuous instead of leaving gaps.
            if(value == null) value = 0.0;

            // ISO local date-time format writes the bucket start with no zone or offset, for
            // example 2020-03-01T00:00.
            x.addString(ldt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            y.addDouble(value);
        }

        ISFSObject obj = new SFSObject();
        obj.putString("id", chartData.metricId);
        obj.putString("type", chartData.valueType);
        obj.putSFSArray("x", x);
        obj.putSFSArray("y", y);

        ISFSObject returnParams = new SFSObject();
        returnParams.putSFSObject("chart", obj);

        // Wrapping the series under a "chart" key sends it as its own message, separate from
        // metric and table results.
        reqHandler.onDataReady(requester, returnParams);
    }

}
