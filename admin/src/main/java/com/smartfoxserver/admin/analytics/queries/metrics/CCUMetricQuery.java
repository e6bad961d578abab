/*
 * Serves both average and peak concurrent-user metrics from a single query over
 * ANALYTICS.CONCURRENT_USERS, returning AVG and MAX of AVG_CCU for the time window. The main query
 * matches a fixed ZONE value while the filtered one matches the requested zone, and
 * processResultSet stores each figure only under the metric ids that were requested.
 */
package com.smartfoxserver.admin.analytics.queries.metrics;

import com.smartfoxserver.admin.analytics.Metric;
import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public class CCUMetricQuery extends BaseMetricQuery
{
	public CCUMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	String getMainQueryString(long from, long to)
	{
		String queryString = String.format(
				"SELECT AVG(%s), MAX(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s=''",
				"AVG_CCU", "AVG_CCU", "ANALYTICS", "CONCURRENT_USERS", "TIME_STAMP", from, "TIME_STAMP", to, "ZONE");
		return queryString;
	}

	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		String filterName = filter.getString("name");
		String filterValue = filter.getString("value");
		String filterField = null;

		// Only a zone filter is supported; other names return null and the filtered query is
		// skipped.
		if (filterName.equals("zone"))
		{
			filterField = "ZONE";
		}
		
		if (filterField != null)
		{
			String queryString = String
					.format("SELECT AVG(%s), MAX(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
							"AVG_CCU", 
							"AVG_CCU", 
							"ANALYTICS",
							"CONCURRENT_USERS", 
							"TIME_STAMP", 
							from, 
							"TIME_STAMP", 
							to, 
							filterField, 
							filterValue.replace("'", "''"));
			return queryString;
		}

		return null;
	}

	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		long avg = 0;
		long peak = 0;

		// Both figures default to 0 when no row comes back, and getLong also gives 0 for a NULL
		// aggregate.
		if (rs.next())
		{
			avg = rs.getLong(1);
			peak = rs.getLong(2);
		}

		String metricId = Metric.AVG_CCU.getValue();
		// One query feeds two metrics, so each is written only if requested, e.g. requesting just
		// the peak leaves the average out of the container.
		if (reqMetricIds.contains(metricId))
		{
			setMetricValue(metricsContainer, metricId, valueType, avg);
		}

		metricId = Metric.PEAK_CCU.getValue();
		if (reqMetricIds.contains(metricId))
		{
			setMetricValue(metricsContainer, metricId, valueType, peak);
		}
	}

	/**
	 * Merges into an existing metric entry so values for other periods already stored there are
	 * kept.
	 */
	private void setMetricValue(ISFSObject metricsContainer, String metricId, String valueType, long value)
	{
		ISFSObject metric;

		if (metricsContainer.containsKey(metricId))
		{
			metric = metricsContainer.getSFSObject(metricId);
		}
		else
		{
			metric = new SFSObject();
		}

		metric.putLong(valueType, value);

		metricsContainer.putSFSObject(metricId, metric);
	}
}
