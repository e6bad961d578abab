/*
 * Builds the SQL for the new visitors chart over VISIT rows in the millisecond range, bucketed by
 * the truncated time unit. A visit counts only if a USERS row with the same TIME_STAMP, USERNAME
 * and ZONE exists in the same range. Each bucket reports the number of distinct USERNAME and ZONE
 * pairs, so one user visiting twice in a bucket counts once, while the same name in two zones
 * counts twice. Country, zone and client filters narrow the VISIT rows; other filter names return
 * null and the chart is skipped.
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
public class NewVisitorsChartQuery extends BaseChartQuery
{
	public NewVisitorsChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId)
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
				"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND (T1.%s, T1.%s, T1.%s) IN (SELECT %s,%s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) GROUP BY %s",
				
				"TIME_STAMP", timeUnit, X_AXIS,
				"USERNAME", "ZONE", Y_AXIS,
				"ANALYTICS", "VISIT",
				"TIME_STAMP", from, "TIME_STAMP", to, "TIME_STAMP", "USERNAME", "ZONE", "TIME_STAMP", "USERNAME", "ZONE", "ANALYTICS", "USERS", "TIME_STAMP", from, "TIME_STAMP", to, X_AXIS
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
				// Split as in the other client filters: "web:3.0" filters platform and version,
				// while plain "web" filters platform only.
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
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND %s='%s' AND (T1.%s, T1.%s, T1.%s) IN (SELECT %s,%s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) GROUP BY %s",
						
						"TIME_STAMP", timeUnit, X_AXIS,
						"USERNAME", "ZONE", Y_AXIS,
						"ANALYTICS", "VISIT",
						"TIME_STAMP", from, "TIME_STAMP", to, filterColumn1, filterValue1.replace("'", "''"), "TIME_STAMP", "USERNAME", "ZONE", "TIME_STAMP", "USERNAME", "ZONE", "ANALYTICS", "USERS", "TIME_STAMP", from, "TIME_STAMP", to, X_AXIS
					);
				}
				else
				{
					return String.format
					(
						"SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s' AND (T1.%s, T1.%s, T1.%s) IN (SELECT %s,%s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s) GROUP BY %s",
						
						"TIME_STAMP", timeUnit, X_AXIS,
						"USERNAME", "ZONE", Y_AXIS,
						"ANALYTICS", "VISIT",
						"TIME_STAMP", from, "TIME_STAMP", to, filterColumn1, filterValue1.replace("'", "''"), filterColumn2, filterValue2.replace("'", "''"), "TIME_STAMP", "USERNAME", "ZONE", "TIME_STAMP", "USERNAME", "ZONE", "ANALYTICS", "USERS", "TIME_STAMP", from, "TIME_STAMP", to, X_AXIS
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
