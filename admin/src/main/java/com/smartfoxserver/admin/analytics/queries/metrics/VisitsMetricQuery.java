/*
 * Totals visit counters in ANALYTICS.VISIT over an inclusive TIME_STAMP range and counts distinct
 * username/zone pairs. It also derives the ratio of unique visitors to visits as a percentage.
 * getFilteredQueryString narrows the query by country, zone, or client platform and version, and
 * answers an "exception" filter with the unfiltered query. It returns null for other filter names.
 * processResultSet reads the TOTAL_VISITS and UNIQUE_VISITORS aliases and writes each requested
 * metric as a nested object keyed by valueType.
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

public class VisitsMetricQuery extends BaseMetricQuery
{
	/**
	 * Aliases set in every SELECT here and read by name in processResultSet, so both sides must
	 * match.
	 */
	private static final String TOTAL_VISITS = "TOTAL_VISITS";
	private static final String UNIQUE_VISITORS = "UNIQUE_VISITORS";
	
	public VisitsMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	@Override
	String getMainQueryString(long from, long to)
	{
		return String.format("SELECT SUM(%s) AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s",
				 "COUNTER", TOTAL_VISITS,
				 "USERNAME", "ZONE", UNIQUE_VISITORS,
				 "ANALYTICS", "VISIT",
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
		
		if      (filterName.equals("country"))
		{
			filterColumn1 = "COUNTRY";
			filterValue1 = filterValue;
		}	
		else if (filterName.equals("zone"))
		{
			filterColumn1 = "ZONE";
			filterValue1 = filterValue;
		}
		else if (filterName.equals("client"))
		{
			// The limit of 2 keeps extra colons in the version: "A:1.2:b" filters platform 'A' and
			// version '1.2:b', while "A" filters the platform only.
			String[] client = StringUtils.split(filterValue, ":", 2);
			filterColumn1 = "CLIENT_PLATFORM";
			filterValue1 = client[0];
			
			// Very specific filter
			if (client.length > 1)
			{
				filterColumn2 = "CLIENT_VERSION";
				filterValue2 = client[1];
			}
		}
		else if (filterName.equals("exception"))
		{
			// Exception filter works like getMainQueryString
			return getMainQueryString(from, to);
		}
		
		// Compose query
		if (filterColumn1 != null)
		{
			// The conditions are appended to the same single-table WHERE as the main query; single
			// quotes are doubled so each value stays inside its SQL literal.
			if (filterColumn2 == null)
				return String.format("SELECT SUM(%s) AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s'",
						 "COUNTER", TOTAL_VISITS,
						 "USERNAME", "ZONE", UNIQUE_VISITORS,
						 "ANALYTICS", "VISIT",
						 "TIME_STAMP", from,
						 "TIME_STAMP", to,
						 filterColumn1, filterValue1.replace("'", "''"));
			else
				return String.format("SELECT SUM(%s) AS %s, COUNT(DISTINCT %s,%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s'",
						 "COUNTER", TOTAL_VISITS,
						 "USERNAME", "ZONE", UNIQUE_VISITORS,
						 "ANALYTICS", "VISIT",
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
		double newVisitsPerc2 = -1;
		
		if (rs.next())
		{
			total = rs.getLong(TOTAL_VISITS);
			unique = rs.getLong(UNIQUE_VISITORS);		
			// With 200 visits from 50 distinct pairs this gives 25; zero visits gives -1 instead
			// of dividing by zero, and -1 also remains when no row is returned.
			newVisitsPerc2 = (total > 0 ? (unique / total) * 100 : -1);	
		}

		// Visits
		String metricId = Metric.VISITS.getValue();
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, total);
		
		// Unique Visitors
		metricId = Metric.UNIQUE_VISITORS.getValue();
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, unique);

		// Visitors perc
		metricId = Metric.PERC_NEW_VISITS_2.getValue();
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, newVisitsPerc2);
	}
	
	/**
	 * Reuses the object already stored under metricId so values for several valueType keys
	 * accumulate, then stores it back so a new one is added.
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
