/*
 * Carries one chart's result: metric id, value type and bucket-to-value map.
 */
package com.smartfoxserver.admin.analytics.queries.charts;

import java.time.LocalDateTime;
import java.util.Map;

public class ChartData
{
	public String metricId;
	public String valueType;
	public Map<LocalDateTime, Double> data;
}
