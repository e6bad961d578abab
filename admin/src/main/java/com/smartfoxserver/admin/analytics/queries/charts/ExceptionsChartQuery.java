/*
 * Builds the SQL for the exceptions chart, summing COUNTER from EXCEPTION rows per truncated time
 * bucket in the millisecond range. Only the exception filter is handled: its value is split into a
 * TYPE part and an optional EXCEPTION part, giving one or two equality conditions. Any other
 * filter name returns null so the chart is skipped.
 */
package com.smartfoxserver.admin.analytics.queries.charts;

import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.data.ISFSObject;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

/**
 * Filters:
 * - Exception
 */
public class ExceptionsChartQuery extends BaseChartQuery
{
	public ExceptionsChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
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
				"ANALYTICS", "EXCEPTION",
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

			if (filterName.equals(FILTER_EXCEPTION))
			{
				// At most two parts come back, split on the colon: "A:B" filters TYPE='A' AND
				// EXCEPTION='B', plain "A" filters TYPE only, and "A:B:C" keeps "B:C" whole as the
				// exception value.
				String[] parts = StringUtils.split(filterValue, FILTER_SUB_SEPARATOR, 2);
				filterColumn1 = "TYPE";
				filterValue1 = parts[0];
				
				if (parts.length > 1)
				{
					filterColumn2 = "EXCEPTION";
					filterValue2 = parts[1];
				}
			}

			if (filterColumn1 != null)
			{
				if (filterColumn2 == null)
				{
					// With only a type given, every exception of that type in the bucket is summed
					// together.
					return String.format
					(
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' GROUP BY %s",
						
						"TIME_STAMP", timeUnit, X_AXIS,
						"COUNTER", Y_AXIS,
						"ANALYTICS", "EXCEPTION",
						"TIME_STAMP", from, "TIME_STAMP", to, filterColumn1, filterValue1.replace("'", "''"), X_AXIS
					);
				}
				else
				{
					return String.format
					(
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s' GROUP BY %s",
						
						"TIME_STAMP", timeUnit, X_AXIS,
						"COUNTER", Y_AXIS,
						"ANALYTICS", "EXCEPTION",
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
