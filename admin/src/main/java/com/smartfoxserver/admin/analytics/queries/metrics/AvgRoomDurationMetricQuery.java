/*
 * Computes average room duration for a time window from ANALYTICS.ROOM_REMOVED as total DURATION
 * over total COUNTER, optionally narrowed to one zone. BaseMetricQuery.execute builds a query per
 * requested period through these builders and hands each result to processResultSet, which stores
 * one long under that period's value type in the shared metric entry.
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

public class AvgRoomDurationMetricQuery extends BaseMetricQuery
{
	public AvgRoomDurationMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	String getMainQueryString(long from, long to)
	{
		String queryString = String.format(
				"SELECT SUM(%s)/SUM(%s) AS value FROM %s.%s WHERE %s>=%s AND %s<=%s",
				"DURATION", "COUNTER", "ANALYTICS", "ROOM_REMOVED", "TIME_STAMP", from, "TIME_STAMP", to);
		return queryString;
	}

	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		String filterName = filter.getString("name");
		String filterValue = filter.getString("value");
		String filterField = null;

		// Zone is the only filter this metric supports; any other filter name leaves the field
		// null, so the method returns null and execute skips this query.
		if (filterName.equals("zone"))
		{
			filterField = "ZONE";
		}
		
		if (filterField != null)
		{
			// Doubling single quotes keeps the filter value inside its SQL string literal.
			String queryString = String
					.format("SELECT SUM(%s)/SUM(%s) AS value FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
							"DURATION", 
							"COUNTER", 
							"ANALYTICS",
							"ROOM_REMOVED", 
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
		String metricId = Metric.AVG_ROOM_DURATION.getValue();
		ISFSObject metric;

		if (metricsContainer.containsKey(metricId))
		{
			metric = metricsContainer.getSFSObject(metricId);
		}
		else
		{
			metric = new SFSObject();
		}

		// An aggregate over no rows yields one row holding NULL, which getLong reads as 0; the
		// fallback covers a result with no row at all.
		metric.putLong(valueType, rs.next() ? rs.getLong(1) : 0);

		metricsContainer.putSFSObject(metricId, metric);
	}
}
