/*
 * Builds the SQL for the average visit duration chart from LOGOUT rows, bucketed by time unit.
 * Each bucket's value is SUM(DURATION)/SUM(COUNTER), a mean weighted by the counter: rows with
 * duration 600 and counter 2 plus duration 300 and counter 1 give 900/3 = 300. Country and zone
 * filters add one equality condition, while a client filter can add two. Unknown filter names
 * return null and the chart is skipped.
 */
package com.smartfoxserver.admin.analytics.queries.charts;

import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.data.ISFSObject;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

/**
 * Filters:
 * - country
 * - client
 * - zone
 */
public class AvgVisitDurationChartQuery extends BaseChartQuery
{
	public AvgVisitDurationChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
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
				"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s)/SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s",
				
				"TIME_STAMP", timeUnit, X_AXIS,
				"DURATION", "COUNTER", Y_AXIS,
				"ANALYTICS", "LOGOUT",
				"TIME_STAMP", from, "TIME_STAMP", to, X_AXIS
			);
		}
		else
		{
			// We have a filter!
			String filterName = filter.getString(FILTERNAME);
			String filterValue = filter.getString(FILTERVALUE);
			
			String filterColumn1 = null;
			String filterValue1 = null;
			String filterColumn2 = null;
			String filterValue2 = null;

			if (filterName.equals(FILTER_COUNTRY))
			{
				filterColumn1 = "COUNTRY";
				filterValue1 = filterValue;
			}
			else if (filterName.equals(FILTER_ZONE))
			{
				filterColumn1 = "ZONE";
				filterValue1 = filterValue;
			}
			else if (filterName.equals(FILTER_CLIENT))
			{
				// Splits on the colon into at most two parts, so "web:3.0" gives platform "web"
				// and version "3.0", plain "web" filters on platform only, and "web:3:1" keeps
				// "3:1" whole as the version.
				String[] client = StringUtils.split(filterValue, FILTER_SUB_SEPARATOR, 2);
				filterColumn1 = "CLIENT_PLATFORM";
				filterValue1 = client[0];
				
				if (client.length > 1)
				{
					filterColumn2 = "CLIENT_VERSION";
					filterValue2 = client[1];
				}
			}

			if (filterColumn1 != null)
			{
				if (filterColumn2 == null)
				{
					return String.format
					(
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s)/SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' GROUP BY %s",
						
						"TIME_STAMP", timeUnit, X_AXIS,
						"DURATION", "COUNTER", Y_AXIS,
						"ANALYTICS", "LOGOUT",
						"TIME_STAMP", from, "TIME_STAMP", to, filterColumn1, filterValue1.replace("'", "''"), X_AXIS
					);
				}
				else
				{
					// Both values are quoted by doubling single quotes, so a value like it's
					// becomes it''s inside the SQL literal.
					return String.format
					(
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s)/SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s' GROUP BY %s",
						
						"TIME_STAMP", timeUnit, X_AXIS,
						"DURATION", "COUNTER", Y_AXIS,
						"ANALYTICS", "LOGOUT",
						"TIME_STAMP", from, "TIME_STAMP", to, filterColumn1, filterValue1.replace("'", "''"), filterColumn2, filterValue2.replace("'", "''"), X_AXIS
					);		
				}
			}
			else
			{
				return null;
			}
		}
	}
}
