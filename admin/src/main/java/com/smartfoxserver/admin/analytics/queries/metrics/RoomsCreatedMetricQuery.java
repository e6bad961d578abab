/*
 * Sums the ANALYTICS.ROOM_CREATED counters over an inclusive TIME_STAMP range, split by the
 * IS_GAME flag, and derives the total rooms created and the share that were game rooms. Only a
 * "zone" filter is supported; other filter names give null. processResultSet walks the grouped
 * rows and writes whichever of ROOMS_CREATED and PERC_GAME_ROOMS is requested, each as a nested
 * object keyed by valueType.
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

public class RoomsCreatedMetricQuery extends BaseMetricQuery
{
	public RoomsCreatedMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	@Override
	String getMainQueryString(long from, long to)
	{
		// Returns one summed row per IS_GAME value, which processResultSet reads from the first
		// column.
		return String.format("SELECT %s, SUM(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s ORDER BY %s ASC",
				 "IS_GAME", "COUNTER",
				 "ANALYTICS", "ROOM_CREATED",
				 "TIME_STAMP", from,
				 "TIME_STAMP", to,
				 "IS_GAME", "IS_GAME");
	}

	@Override
	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		final String filterName = filter.getString("name");
		final String filterValue = filter.getString("value");
		
		String filterColumn = null;
		
		if      (filterName.equals("zone"))
		{
			filterColumn = "ZONE";
		}
		
		// Compose query
		if (filterColumn != null)
		{
			// Same grouped query with a zone condition; single quotes in the zone name are doubled
			// to stay inside the literal.
			return String.format("SELECT %s, SUM(%s) FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' GROUP BY %s ORDER BY %s ASC",
					 "IS_GAME", "COUNTER",
					 "ANALYTICS", "ROOM_CREATED",
					 "TIME_STAMP", from,
					 "TIME_STAMP", to,
					 filterColumn, filterValue.replace("'", "''"),
					 "IS_GAME", "IS_GAME");
		}

		// No filter for user data
		return null;
	}
	
	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		// Values
		double regular = 0;
		double game = 0;
		double total = 0;
		double gamePerc = -1;
		 
		// One row per IS_GAME value: false for regular rooms, true for game rooms
		while (rs.next())
		{
			// A group with no rows never appears, so its count stays 0; a range with only game
			// rooms gives regular 0.
			if (rs.getBoolean(1)) game = rs.getLong(2);
			else                  regular = rs.getLong(2);
		}

		total = regular + game;
		// -1 marks a range with no rooms and avoids dividing by zero: regular 30 and game 10 give
		// total 40 and 25, while 0 and 0 give -1.
		gamePerc = (total > 0 ? (game / total) * 100 : -1);
		
		// Rooms Created
		String metricId = Metric.ROOMS_CREATED.getValue();
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, total);
		
		// Game rooms perc
		metricId = Metric.PERC_GAME_ROOMS.getValue();
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, gamePerc);
	}
	
	/**
	 * Reuses the object already stored for metricId, so values held under other valueType keys are
	 * kept.
	 */
	private void setMetricValue(ISFSObject metricsContainer, String metricId, String valueType, double value)
	{
		ISFSObject metric = null;
		if (metricsContainer.containsKey(metricId)) metric = metricsContainer.getSFSObject(metricId);
		else                                        metric = new SFSObject();
		
		metric.putDouble(valueType, value);
		metricsContainer.putSFSObject(metricId, metric);
	}		

}
