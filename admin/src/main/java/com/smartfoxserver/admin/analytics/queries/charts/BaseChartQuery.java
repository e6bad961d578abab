/*
 * Provides the shared run cycle for chart queries: a subclass only turns a filter, a millisecond
 * range and a time unit into SQL, and this base class runs it on the connection it holds and turns
 * the X and Y result columns into a map of bucket time to value. execute converts the range to
 * epoch millis and asks getQueryString for SQL. When none is produced it returns null; otherwise
 * it runs the query, wraps the rows in a ChartData tagged with metricId and valueType, closes the
 * result set, and optionally logs the elapsed time through reqHandler.
 */
package com.smartfoxserver.admin.analytics.queries.charts;

import com.smartfoxserver.admin.analytics.StatsDataRange;
import com.smartfoxserver.admin.analytics.queries.BaseQuery;
import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseChartQuery extends BaseQuery
{
	/**
	 * Column aliases every subclass query must use for the bucket time and its value, since
	 * processResultSet reads the rows by these names.
	 */
	protected static final String X_AXIS = "X";
	protected static final String Y_AXIS = "Y";
	
	protected String metricId;
	protected AnalyticsModuleReqHandler reqHandler;
	private Connection conn;
	
	public BaseChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
	{
		this.reqHandler = reqHandler;
		this.conn = conn;
		this.metricId = metricId;
	}
	
	/**
	 * The query builder is responsible to return a query string somehow optimized to return the data of each metric according to the specified filters.
	 * If null is returned, the query is skipped.
	 */
	abstract String getQueryString(ISFSObject filter, long from, long to, String timeUnit);
	
	
	public String getMetricId()
	{
		return metricId;
	}

	public ChartData execute(String valueType, LocalDateTime rangeFrom, LocalDateTime rangeTo, String timeUnit, ISFSObject filter, boolean traceDuration) throws SQLException
	{
		long t1 = System.currentTimeMillis();
		
		// Prepare dates for the query
		long fromMillis = StatsDataRange.dateTimeToMillis(rangeFrom);
		long toMillis = StatsDataRange.dateTimeToMillis(rangeTo);		
		
		// timeUnit is placed inside quotes in the SQL, so single quotes in it are doubled first;
		// the range bounds are plain longs and need no quoting.
		String queryString = getQueryString(filter, fromMillis, toMillis, quoteLiteral(timeUnit));
		
		if (queryString != null)
		{
			ResultSet rs = executeQuery(queryString);
			
			ChartData chartData = new ChartData();
			chartData.metricId = metricId;
			chartData.valueType = valueType;
			chartData.data = processResultSet(metricId, rs, valueType, (filter != null));
			
			if (rs != null) rs.close();
			if (traceDuration) traceQueryDuration(metricId, valueType, t1);
			
			return chartData;
		}
		else
		{
			if (traceDuration) traceQuerySkipped(metricId, valueType);
			
			return null;
		}
	}
	
	private static String quoteLiteral(String value)
	{
		return value != null ? value.replace("'", "''") : null;
	}
	
	private ResultSet executeQuery(String sql) throws SQLException
	{
		ResultSet rs = null;
		
		if (sql != null)
		{
			Statement st = conn.createStatement();
			// Closing the result set closes the statement too
			st.closeOnCompletion();
			st.execute(sql);
			rs = st.getResultSet();
		}
		
		return rs;
	}	
	
	protected Map<LocalDateTime, Double> processResultSet(String metricId, ResultSet rs, String valueType, boolean isFiltered) throws SQLException
	{
		Map<LocalDateTime, Double> data = new HashMap<>();

		LocalDateTime ldt;
		double count;

		// Each row becomes one map entry; the GROUP BY X in the subclass queries gives one row per
		// bucket, and buckets without rows are absent from the map rather than zero.
		while (rs.next())
		{
			ldt = rs.getTimestamp(X_AXIS).toLocalDateTime();
			count = rs.getDouble(Y_AXIS);

			data.put(ldt, count);
		}
		
		return data;
	}
	
	private void traceQueryDuration(String metricId, String valueType, long t0)
	{
		// Elapsed milliseconds are divided by 1000.0 for the message, so 1250 ms is logged as 1.25
		// seconds.
		double elapsed = System.currentTimeMillis() - t0;
		String msg = "'" + metricId + " (" + valueType + ")' chart query duration: " + (elapsed/1000.0) + " seconds";
		this.reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
	}
	
	private void traceQuerySkipped(String metricId, String valueType)
	{
		String msg = "'" + metricId + " (" + valueType + ")' chart query skipped due to missing querystring";
		this.reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
	}
	
}
