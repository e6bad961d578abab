/*
 * Counts, over an inclusive TIME_STAMP range, the distinct username/zone pairs in ANALYTICS.VISIT
 * that also have a row in ANALYTICS.USERS within the same range, and sums those pairs' visit
 * counters. getMainQueryString and getFilteredQueryString build the SQL. The filtered form narrows
 * the VISIT rows by country, zone, or client platform and version, and returns null for any other
 * filter name. processResultSet reads the NEW_VISITORS and VISITS aliases and writes each
 * requested metric under its id, keyed by valueType.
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

public class NewVisitorsMetricQuery extends BaseMetricQuery
{
	/**
	 * Column aliases named in the SELECT strings and read back by name in processResultSet, so
	 * both sides must match.
	 */
	private static final String NEW_VISITORS = "NEW_VISITORS";
	private static final String VISITS = "VISITS";
	
	public NewVisitorsMetricQuery(AnalyticsModuleReqHandler reqHandler, Connection conn)
	{
		super(reqHandler, conn);
	}

	@Override
	String getMainQueryString(long from, long to)
	{
		// The IN subquery keeps only pairs that appear in USERS during the same range;
		// COUNT(DISTINCT USERNAME,ZONE) counts a user seen in two zones twice.
		return String.format("SELECT COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND (T1.%s, T1.%s) IN (SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s)",
			 "USERNAME", "ZONE", NEW_VISITORS,
			 "COUNTER", VISITS,
			 "ANALYTICS", "VISIT", 
			 "TIME_STAMP", from,
			 "TIME_STAMP", to,
			 "USERNAME", "ZONE",
			 "USERNAME", "ZONE",
			 "ANALYTICS", "USERS",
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
			// For "A:1.2" this filters CLIENT_PLATFORM='A' and CLIENT_VERSION='1.2'; with no colon
			// only the platform is matched, and further colons stay in the version.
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

		// Compose query
		if (filterColumn1 != null)
		{
			// The extra conditions sit in the outer WHERE, so they restrict the VISIT rows (T1)
			// and not the USERS subquery. Single quotes are doubled to keep each value inside its
			// literal.
			if (filterColumn2 == null)
				return String.format("SELECT COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND %s='%s' AND (T1.%s, T1.%s) IN (SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s)",
					 "USERNAME", "ZONE", NEW_VISITORS,
					 "COUNTER", VISITS,
					 "ANALYTICS", "VISIT", 
					 "TIME_STAMP", from,
					 "TIME_STAMP", to,
					 filterColumn1, filterValue1.replace("'", "''"),
					 "USERNAME", "ZONE",
					 "USERNAME", "ZONE",
					 "ANALYTICS", "USERS",
					 "TIME_STAMP", from,
					 "TIME_STAMP", to);
			else
				return String.format("SELECT COUNT(DISTINCT %s,%s) AS %s, SUM(%s) AS %s FROM %s.%s T1 WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s' AND (T1.%s, T1.%s) IN (SELECT %s,%s FROM %s.%s T2 WHERE T2.%s>=%s AND T2.%s<=%s)",
						"USERNAME", "ZONE", NEW_VISITORS,
						"COUNTER", VISITS,
						"ANALYTICS", "VISIT", 
						"TIME_STAMP", from,
						"TIME_STAMP", to,
						filterColumn1, filterValue1.replace("'", "''"),
						filterColumn2, filterValue2.replace("'", "''"),
						"USERNAME", "ZONE",
						"USERNAME", "ZONE",
						"ANALYTICS", "USERS",
						"TIME_STAMP", from,
						"TIME_STAMP", to);
		}
		
		// No filter for user data
		return null;
	}

	@Override
	void processResultSet(ISFSObject metricsContainer, Set<String> reqMetricIds, ResultSet rs, String valueType) throws SQLException
	{
		// Get values
		double newVisitors = 0;
		double visits = 0;
		
		// One aggregate row is expected; a NULL sum from no matching rows reads back as 0 through
		// getLong.
		if (rs.next())
		{
			newVisitors = rs.getLong(NEW_VISITORS);
			visits = rs.getLong(VISITS);
		}
	
		// New Visitors
		String metricId = Metric.NEW_VISITORS.getValue();
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, newVisitors);
		
		// New visitors visits
		metricId = Metric.NEW_VISITORS_VISITS.getValue();
		if (reqMetricIds.contains(metricId))
			setMetricValue(metricsContainer, metricId, valueType, visits);
	}
	
	/**
	 * Merges into any object already stored for metricId, so values for different valueType keys
	 * sit side by side.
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
