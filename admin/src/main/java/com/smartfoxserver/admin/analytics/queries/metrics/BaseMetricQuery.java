/*
 * Runs one analytics metric query for up to four periods (main, main filtered, comparison,
 * comparison filtered) and sends the collected values to the requester through the request
 * handler. Subclasses build the SQL for a time range and read each ResultSet into a shared metrics
 * container; a null query string skips that period. execute picks the periods from the flags of
 * all requested metrics, runs each chosen query once for all of them, reports progress after each,
 * then delivers the container under "metrics" via onDataReady.
 */
package com.smartfoxserver.admin.analytics.queries.metrics;

import com.smartfoxserver.admin.analytics.StatsDataRange;
import com.smartfoxserver.admin.analytics.queries.BaseQuery;
import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseMetricQuery extends BaseQuery
{
	protected AnalyticsModuleReqHandler reqHandler;
	private Connection conn;
	/**
	 * Slash-joined ids of the requested metrics, set at the start of execute and used only by the
	 * trace messages.
	 */
	private String metricTraceName;

	public BaseMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		this.reqHandler = reqHandler;
		this.conn = conn;
	}

	/**
	 * The three hooks are package-private, so only subclasses in this package can implement them.
	 */
	abstract String getMainQueryString(long from, long to);

	abstract String getFilteredQueryString(ISFSObject filter, long from, long to);

	/**
	 * Called once per executed query with that period's value type; it should reuse an existing
	 * metric entry so results of earlier periods in the same call are kept.
	 */
	abstract void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException;

	public void execute(ISFSObject reqMetrics, ISFSObject filter, StatsDataRange sdr, User requester, boolean traceDuration) throws SQLException
	{
		ISFSObject metricsContainer = new SFSObject();
		Set<String> reqMetricIds = reqMetrics.getKeys();
		boolean getMain = false;
		boolean getCompare = false;
		boolean getMainFiltered = false;
		boolean getCompareFiltered = false;

		for (String metricId : reqMetricIds)
		{
			// Each metric's bool array holds, in order, the main, main filtered, compare and
			// compare filtered flags; a period runs if any metric sets its flag, e.g. A
			// [true,false,false,false] and B [false,false,true,false] run the main and comparison
			// queries.
			Boolean[] flags = reqMetrics.getBoolArray(metricId).toArray(new Boolean[4]);
			if (flags[0]) getMain = true;
			if (flags[1]) getMainFiltered = true;
			if (flags[2]) getCompare = true;
			if (flags[3]) getCompareFiltered = true;
		}
		
		metricTraceName = StringUtils.join(reqMetricIds, "/");

		// Main period metrics
		if (getMain)
		{
			long t1 = System.currentTimeMillis();
			String queryString = getMainQueryString(StatsDataRange.dateTimeToMillis(sdr.mainFrom), StatsDataRange.dateTimeToMillis(sdr.mainTo));

			if (queryString != null)
			{
				ResultSet rs = executeQuery(queryString);
				processResultSet(metricsContainer, reqMetricIds, rs, VAL_MAIN);
				if (rs != null) rs.close();
				if (traceDuration) traceQueryDuration(VAL_MAIN, t1);
			}
			else
			{
				if (traceDuration) traceQuerySkipped(VAL_MAIN);
			}

			// Progress is reported with the number of requested metrics after every attempted
			// period, skipped ones included, so a run of all four periods reports four times.
			reqHandler.onDataProgress(requester, reqMetricIds.size());
		}

		// Main period filtered metrics
		if (getMainFiltered && filter != null)
		{
			// Filtered periods run only when a filter object was sent; the subclass decides
			// whether it supports that filter and returns null if not.
			long t1 = System.currentTimeMillis();
			String queryString = getFilteredQueryString(filter, StatsDataRange.dateTimeToMillis(sdr.mainFrom), StatsDataRange.dateTimeToMillis(sdr.mainTo));

			if (queryString != null)
			{
				ResultSet rs = executeQuery(queryString);
				processResultSet(metricsContainer, reqMetricIds, rs, VAL_MAIN_FILTERED);
				if (rs != null) rs.close();
				if (traceDuration) traceQueryDuration(VAL_MAIN_FILTERED, t1);
			}
			else
			{
				if (traceDuration) traceQuerySkipped(VAL_MAIN_FILTERED);
			}

			reqHandler.onDataProgress(requester, reqMetricIds.size());
		}

		// Comparison period metrics
		if (getCompare && sdr.doCompare())
		{
			// Comparison periods also require sdr.doCompare() and reuse the same query builder
			// with the compareFrom and compareTo bounds.
			long t1 = System.currentTimeMillis();
			String queryString = getMainQueryString(StatsDataRange.dateTimeToMillis(sdr.compareFrom), StatsDataRange.dateTimeToMillis(sdr.compareTo));

			if (queryString != null)
			{
				ResultSet rs = executeQuery(queryString);
				processResultSet(metricsContainer, reqMetricIds, rs, VAL_COMPARE);
				if (rs != null) rs.close();
				if (traceDuration) traceQueryDuration(VAL_COMPARE, t1);
			}
			else
			{
				if (traceDuration) traceQuerySkipped(VAL_COMPARE);
			}

			reqHandler.onDataProgress(requester, reqMetricIds.size());
		}

		// Comparison period filtered metrics
		if (getCompareFiltered && sdr.doCompare() && filter != null)
		{
			long t1 = System.currentTimeMillis();
			String queryString = getFilteredQueryString(filter, StatsDataRange.dateTimeToMillis(sdr.compareFrom),
					StatsDataRange.dateTimeToMillis(sdr.compareTo));

			if (queryString != null)
			{
				ResultSet rs = executeQuery(queryString);
				processResultSet(metricsContainer, reqMetricIds, rs, VAL_COMPARE_FILTERED);
				if (rs != null) rs.close();
				if (traceDuration) traceQueryDuration(VAL_COMPARE_FILTERED, t1);
			}
			else
			{
				if (traceDuration) traceQuerySkipped(VAL_COMPARE_FILTERED);
			}

			reqHandler.onDataProgress(requester, reqMetricIds.size());
		}

		// Send data to client
		ISFSObject returnParams = new SFSObject();
		// If every query was skipped the container is still sent, just empty.
		returnParams.putSFSObject("metrics", metricsContainer);

		reqHandler.onDataReady(requester, returnParams);
	}
	
	private ResultSet executeQuery(String sql) throws SQLException
	{
		if (sql != null)
		{
			Statement st = conn.createStatement();
			// Closing the result set closes the statement too
			st.closeOnCompletion();
			st.execute(sql);
			return st.getResultSet();
		}
		
		return null;
	}
	
	private void traceQueryDuration(String valueType, long t0)
	{
		// Held as double so dividing by 1000 keeps the fraction, e.g. 1534 ms prints as 1.534
		// seconds.
		double elapsed = System.currentTimeMillis() - t0;
		String msg = "'" + metricTraceName + " ("+valueType+")' query duration: " + (elapsed / 1000) + " seconds";
		reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
	}
	
	private void traceQuerySkipped(String valueType)
	{
		String msg = "'" + metricTraceName + " ("+valueType+")' query skipped due to missing querystring";
		reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
	}
}
