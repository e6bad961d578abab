/*
 * Sums the ANALYTICS.ROOM_JOINED counters over an inclusive TIME_STAMP range, optionally limited
 * to one country or zone, and stores the total as the ROOM_JOINS metric. getFilteredQueryString
 * returns null for any other filter name. processResultSet reads the single unnamed SUM column by
 * index.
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

public class RoomJoinsMetricQuery extends BaseMetricQuery
{
	public RoomJoinsMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	@Override
	String getMainQueryString(long from, long to)
	{
		return String.format("SELECT SUM(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s",
				 "COUNTER",
				 "ANALYTICS", "ROOM_JOINED",
				 "TIME_STAMP", from,
				 "TIME_STAMP", to);
	}

	@Override
	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		final String filterName = filter.getString("name");
		final String filterValue = filter.getString("value");
		
		String filterColumn = null;
		
		if      (filterName.equals("country"))
		{
			filterColumn = "COUNTRY";
		}	
		else if (filterName.equals("zone"))
		{
			filterColumn = "ZONE";
		}
		
		// Compose query
		if (filterColumn != null)
		{
			// Doubling single quotes keeps the filter value inside its SQL literal.
			return String.format("SELECT SUM(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
					 "COUNTER",
					 "ANALYTICS", "ROOM_JOINED",
					 "TIME_STAMP", from,
					 "TIME_STAMP", to,
					 filterColumn, filterValue.replace("'", "''"));
		}

		// No filter for user data
		return null;
	}
	
	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		// Unlike the other metric queries, reqMetricIds is not checked here, so ROOM_JOINS is
		// written on every call.
		String metricId = Metric.ROOM_JOINS.getValue();		
		
		ISFSObject metric = null;
		if (metricsContainer.containsKey(metricId)) metric = metricsContainer.getSFSObject(metricId);
		else                                        metric = new SFSObject();

		// A SUM over no rows is SQL NULL, which getLong returns as 0; the 0 fallback covers a
		// result with no row at all.
		metric.putDouble(valueType, rs.next() ? rs.getLong(1) : 0);
		metricsContainer.putSFSObject(metricId, metric);
	}

}
