/*
 * Builds the SQL for the average concurrent users chart: CONCURRENT_USERS rows inside the
 * millisecond range are bucketed by truncating their time to timeUnit, and AVG_CCU is averaged per
 * bucket. Only a zone filter is supported; any other filter name makes the method return null, so
 * BaseChartQuery skips the chart.
 */
package com.smartfoxserver.admin.analytics.queries.charts;

import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.data.ISFSObject;

import java.sql.Connection;

/**
 * Filters:
 * - Zone
 */
public class AvgCCUChartQuery extends BaseChartQuery
{
	public AvgCCUChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
	{
		super(reqHandler, conn, metricId);
	}

	@Override
	String getQueryString(ISFSObject filter, long from, long to, String timeUnit)
	{
		if (filter == null)
		{
			// Unfiltered, only rows whose ZONE is empty are averaged; a zone filter swaps that
			// condition for the chosen zone.
			return String.format
			(
				"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, AVG(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='' GROUP BY %s",
				
				"TIME_STAMP", timeUnit, X_AXIS,
				"AVG_CCU", Y_AXIS,
				"ANALYTICS", "CONCURRENT_USERS",
				"TIME_STAMP", from, "TIME_STAMP", to, "ZONE", X_AXIS
			);
		}
		else
		{
			// We have a filter!
			String filterName = filter.getString(FILTERNAME);
			String filterValue = filter.getString(FILTERVALUE);
			
			String filterColumn = null;

			if (filterName.equals(FILTER_ZONE))					filterColumn = "ZONE";

			if (filterColumn != null)
			{
				return String.format
				(
					"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, AVG(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' GROUP BY %s",
					
					"TIME_STAMP", timeUnit, X_AXIS,
					"AVG_CCU", Y_AXIS,
					"ANALYTICS", "CONCURRENT_USERS",
					"TIME_STAMP", from, "TIME_STAMP", to, filterColumn, filterValue.replace("'", "''"), X_AXIS
				);
			}
			else
			{
				return null;
			}
		}
	}
}
