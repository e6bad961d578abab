/*
 * Builds the SQL for the contacts chart: CONNECTION rows in the millisecond range are bucketed by
 * the truncated time unit and their COUNTER values summed per bucket. The only filter handled is
 * country, which adds a COUNTRY equality; any other filter name yields null and the chart is
 * skipped.
 */
package com.smartfoxserver.admin.analytics.queries.charts;

import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.data.ISFSObject;

import java.sql.Connection;

/**
 * Filters:
 * - country
 */
public class ContactsChartQuery extends BaseChartQuery
{
	public ContactsChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
	{
		super(reqHandler, conn, metricId);
	}

	@Override
	String getQueryString(ISFSObject filter, long from, long to, String timeUnit)
	{
		if (filter == null)
		{
			return String.format
			(
				"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s",
				
				"TIME_STAMP", timeUnit, X_AXIS,
				"COUNTER", Y_AXIS,
				"ANALYTICS", "CONNECTION",
				"TIME_STAMP", from, "TIME_STAMP", to, X_AXIS
			);
		}
		else
		{
			// We have a filter!
			String filterName = filter.getString(FILTERNAME);
			String filterValue = filter.getString(FILTERVALUE);
			
			String filterColumn = null;

			// Unmatched filter names leave filterColumn null, which selects the null return below.
			if (filterName.equals(FILTER_COUNTRY))				filterColumn = "COUNTRY";

			if (filterColumn != null)
			{
				return String.format
				(
					"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' GROUP BY %s",
					
					"TIME_STAMP", timeUnit, X_AXIS,
					"COUNTER", Y_AXIS,
					"ANALYTICS", "CONNECTION",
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
