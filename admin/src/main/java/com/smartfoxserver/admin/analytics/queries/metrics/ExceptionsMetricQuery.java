/*
 * Builds SQL that totals exception counters in the ANALYTICS.EXCEPTION table over an inclusive
 * TIME_STAMP range, and turns the one result row into metric entries. getMainQueryString gives the
 * unfiltered query. getFilteredQueryString narrows it by exception type and exact exception, or
 * returns null for any filter name other than "exception". processResultSet reads the
 * TOTAL_EXCEPTIONS and UNIQUE_EXCEPTIONS aliases that both queries define, and stores each
 * requested metric as a nested object keyed by valueType.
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

public class ExceptionsMetricQuery extends BaseMetricQuery
{
	/**
	 * Column aliases shared by the SELECT strings and processResultSet; renaming one in only one
	 * place makes getLong fail to find the column.
	 */
	private static final String TOTAL_EXCEPTIONS = "TOTAL_EXCEPTIONS";
	private static final String UNIQUE_EXCEPTIONS = "UNIQUE_EXCEPTIONS";
	
	public ExceptionsMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	@Override
	String getMainQueryString(long from, long to)
	{
		return String.format("SELECT SUM(%s) AS %s, COUNT(DISTINCT %s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s",
				 "COUNTER", TOTAL_EXCEPTIONS,
				 "EXCEPTION", UNIQUE_EXCEPTIONS,
				 "ANALYTICS", "EXCEPTION",
				 "TIME_STAMP", from,
				 "TIME_STAMP", to);
	}

	@Override
	String getFilteredQueryString(ISFSObject filter, long from, long to)
	{
		final String filterName = filter.getString("name");
		final String filterValue = filter.getString("value");
		
		String filterColumn1 = null, filterValue1 = null;
		String filterColumn2 = null, filterValue2 = null;

		if (filterName.equals("exception"))
		{
			// The limit of 2 keeps any further colons in the second part, so "IOException:a:b"
			// gives TYPE 'IOException' and EXCEPTION 'a:b'; a value without a colon filters on
			// TYPE alone.
			String[] parts = StringUtils.split(filterValue, ":", 2);
			filterColumn1 = "TYPE";
			filterValue1 = parts[0];
			
			// Very specific filter
			if (parts.length > 1)
			{
				filterColumn2 = "EXCEPTION";
				filterValue2 = parts[1];
			}
		}
		
		// Compose query
		if (filterColumn1 != null)
		{
			// Single quotes in each value are doubled so the value stays inside its SQL string
			// literal.
			if (filterColumn2 == null)
				return String.format("SELECT SUM(%s) AS %s, COUNT(DISTINCT %s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
							 "COUNTER", TOTAL_EXCEPTIONS,
							 "EXCEPTION", UNIQUE_EXCEPTIONS,
							 "ANALYTICS", "EXCEPTION",
							 "TIME_STAMP", from,
							 "TIME_STAMP", to,
							 filterColumn1, filterValue1.replace("'", "''"));
			else
				return String.format("SELECT SUM(%s) AS %s, COUNT(DISTINCT %s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s'",
						 "COUNTER", TOTAL_EXCEPTIONS,
						 "EXCEPTION", UNIQUE_EXCEPTIONS,
						 "ANALYTICS", "EXCEPTION",
						 "TIME_STAMP", from,
						 "TIME_STAMP", to,
						 filterColumn1, filterValue1.replace("'", "''"),
						 filterColumn2, filterValue2.replace("'", "''"));	
				
		}

		// No filter for user data
		return null;

	}

	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		// Get values
		double unique = 0;
		double total = 0;
		
		// An aggregate without GROUP BY yields one row; when no rows match, SUM is SQL NULL and
		// getLong returns 0 for it, so total stays 0.
		if (rs.next())
		{
			total = rs.getLong(TOTAL_EXCEPTIONS);
			unique = rs.getLong(UNIQUE_EXCEPTIONS);
		}

		// Exceptions
		String metricId = Metric.EXCEPTIONS.getValue();
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, total);
		
		// Unique Exceptions
		metricId = Metric.UNIQUE_EXCEPTIONS.getValue();
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, unique);
	}
	
	/**
	 * Reuses the object already stored under metricId so that values for several valueType keys
	 * build up in it, then stores it back so a newly created one is added.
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
