/*
 * Declares two shared string constants, STANDARD and DEMO, for analytics version values.
 */
package com.smartfoxserver.admin.analytics;

public class AnalyticsVersion
{
	public static final String STANDARD	= "standard";
	public static final String DEMO		= "demo";
}
