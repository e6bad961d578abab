/*
 * Computes average visit duration for a time window from ANALYTICS.LOGOUT as total DURATION over
 * total COUNTER, optionally narrowed by country, zone or client. The filtered query gains one or
 * two extra equality conditions depending on the filter, and processResultSet merges the single
 * result into the metric entry for the current period.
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

import org.apache.commons.lang3.StringUtils;

public class AvgVisitDurationMetricQuery extends BaseMetricQuery
{
	public AvgVisitDurationMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	String getMainQueryString(long from, long to)
	{
		String queryString = String.format(
				"SELECT SUM(%s)/SUM(%s) AS value FROM %s.%s WHERE %s>=%s AND %s<=%s",
				"DURATION", "COUNTER", "ANALYTICS", "LOGOUT", "TIME_STAMP", from, "TIME_STAMP", to);
		return queryString;
	}

	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		String filterName = filter.getString("name");
		String filterValue = filter.getString("value");
		String filterField = null;
		String filterValue1 = null;
		String filterField2 = null;
		String filterValue2 = null;

		if (filterName.equals("country"))
		{
			filterField = "COUNTRY";
			filterValue1 = filterValue;
		}
		else if (filterName.equals("zone"))
		{
			filterField = "ZONE";
			filterValue1 = filterValue;
		}
		else if (filterName.equals("client"))
		{
			// The client value is split on the first colon into at most two tokens, e.g. "abc:2.0"
			// gives platform "abc" and version "2.0", "abc:2.0:1" gives version "2.0:1", and "abc"
			// alone filters by platform only.
			String[] client = StringUtils.split(filterValue, ":", 2);
			filterField = "CLIENT_PLATFORM";
			filterValue1 = client[0];
			if (client.length > 1)
			{
				filterField2 = "CLIENT_VERSION";
				filterValue2 = client[1];
			}
		}
		
		// An unrecognized filter name leaves filterField null, so null is returned and execute
		// skips this query.
		if (filterField != null)
		{
			String queryString;
			
			// The version condition is added only when the client value carried a version part;
			// quotes are doubled in each value to keep it inside its SQL literal.
			if (filterField2 == null)
			{
				queryString = String
					.format("SELECT SUM(%s)/SUM(%s) AS value FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
							"DURATION", 
							"COUNTER", 
							"ANALYTICS",
							"LOGOUT", 
							"TIME_STAMP", 
							from, 
							"TIME_STAMP",
							to, 
							filterField, 
							filterValue1.replace("'", "''"));
			}
			else
			{
				queryString = String
					.format("SELECT SUM(%s)/SUM(%s) AS value FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s'",
							"DURATION", 
							"COUNTER", 
							"ANALYTICS",
							"LOGOUT", 
							"TIME_STAMP",
							from, 
							"TIME_STAMP", 
							to, 
							filterField,
							filterValue1.replace("'", "''"), 
							filterField2, 
							filterValue2.replace("'", "''"));
			}
			
			return queryString;
		}
		else
		{
			return null;
		}
	}

	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		String metricId = Metric.AVG_VISIT_DURATION.getValue();
		ISFSObject metric;

		if (metricsContainer.containsKey(metricId))
		{
			metric = metricsContainer.getSFSObject(metricId);
		}
		else
		{
			metric = new SFSObject();
		}

		// getLong reads a NULL aggregate as 0, and a missing row also yields 0.
		metric.putLong(valueType, rs.next() ? rs.getLong(1) : 0);

		metricsContainer.putSFSObject(metricId, metric);
	}
}
