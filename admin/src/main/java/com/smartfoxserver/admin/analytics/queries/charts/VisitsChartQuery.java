/*
 * Builds the SQL text for a chart that sums COUNTER over ANALYTICS.VISIT rows per truncated time
 * bucket, with TIME_STAMP bounded inclusively by from and to. A null filter gives the totals. A
 * country, zone or client filter adds one or two equality conditions, and their values are
 * quote-escaped before being inlined.
 */
package com.smartfoxserver.admin.analytics.queries.charts;

import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.data.ISFSObject;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

public class VisitsChartQuery extends BaseChartQuery {

	public VisitsChartQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String metricId) {
		super(reqHandler, conn, metricId);
	}
	
	@Override
	String getQueryString(ISFSObject filter, long from, long to, String timeUnit) {
		// Doubling quotes lets a time unit that contains an apostrophe stay inside the TRUNC
		// literal instead of ending it.
		timeUnit = StringUtils.replace(timeUnit, "'", "''");
		
		if (filter == null) {
			// The long bounds are formatted as plain numbers, and TIME_STAMP is divided by 1000
			// before TIMESTAMP_WITH_ZONE converts it.
			return String.format("SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s GROUP BY %s", "TIME_STAMP", timeUnit, X_AXIS, "COUNTER", Y_AXIS,
					"ANALYTICS", "VISIT", "TIME_STAMP", from, "TIME_STAMP", to, X_AXIS);
		}
		
		// Filter name is country, zone or client; a client value may be "platform:version"
		String filterName = filter.getString("name");
		String filterValue = filter.getString("value");
		
		String condCol1 = null, condVal1 = null, condCol2 = null, condVal2 = null;
		
		// Country or zone name
		if (filterName.equals("country")) {
			condCol1 = "COUNTRY";
			condVal1 = filterValue;
		} else if(filterName.equals("zone")) {
			condCol1 = "ZONE";
			condVal1 = filterValue;
		} else if(filterName.equals("client")) {
			// Client name and version
			String[] val = StringUtils.split(filterValue, ":", 2);
			condCol1 = "CLIENT_PLATFORM";
			condVal1 = val[0];
			
			if (val.length > 1) {
				condCol2 = "CLIENT_VERSION";
				condVal2 = val[1];
			}
		}
		
		if (condCol1 != null) {
			// 1 condition
			if (condCol2 == null) {
				return String.format("SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' GROUP BY %s", "TIME_STAMP", timeUnit, X_AXIS, "COUNTER", Y_AXIS,
						"ANALYTICS", "VISIT", "TIME_STAMP", from, "TIME_STAMP", to, condCol1, condVal1.replace("'", "''"), X_AXIS);
			}
			
			// 2 conditions
			else {
				return String.format("SELECT TRUNC(TIMESTAMP_WITH_ZONE(%s/1000),'%s') AS %s, SUM(%s) AS %s FROM %s.%s WHERE %s>=%s AND %s<=%s AND %s='%s' AND %s='%s' GROUP BY %s", "TIME_STAMP", timeUnit, X_AXIS, "COUNTER", Y_AXIS,
						"ANALYTICS", "VISIT", "TIME_STAMP", from, "TIME_STAMP", to, condCol1, condVal1.replace("'", "''"), condCol2, condVal2.replace("'", "''"), X_AXIS);
			}
		}
		
		// A filter name that is not recognised means no query, so null is returned.
		return null;
	}

}
