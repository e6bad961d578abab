package com.smartfoxserver.admin.analytics.queries;

/**
 * Shared constants for query classes: value-type tags, filter keys and filter names.
 */
public class BaseQuery
{
	// Values
	
	public static final String VAL_MAIN = "main";
	public static final String VAL_MAIN_FILTERED = "main_f"; // Use when querying against a "main" filter
	public static final String VAL_COMPARE = "comp";
	public static final String VAL_COMPARE_FILTERED = "comp_f"; // Use when querying against a "comp" filter
	
	// Filter
	
	public static final String FILTERNAME = "name";
	public static final String FILTERVALUE = "value";
	
	public static final String FILTER_COUNTRY = "country";
	public static final String FILTER_CLIENT = "client";
	public static final String FILTER_ZONE = "zone";
	public static final String FILTER_EXCEPTION = "exception";
	
	/**
	 * Subclasses split on this with a limit of 2, so only the first colon separates the two
	 * columns.
	 */
	protected static final String FILTER_SUB_SEPARATOR = ":"; // Splits a filter value into two column values
}
