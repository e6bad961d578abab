/*
 * Lists the analytics metrics, each paired with a short string key that getValue returns; the key
 * differs from the constant name, for instance UNIQUE_VISITORS yields "uVisitors" and
 * PERC_GAME_ROOMS yields "%games".
 */
package com.smartfoxserver.admin.analytics;

public enum Metric
{
	CONTACTS ("contacts"),
	VISITS ("visits"),
	UNIQUE_VISITORS ("uVisitors"),
	NEW_VISITORS ("nVisitors"),
	RET_VISITORS ("rVisitors"),
	NEW_VISITORS_VISITS ("nVisitorsVisits"),
	RET_VISITORS_VISITS ("rVisitorsVisits"),
	PERC_NEW_VISITORS ("%newVisitors"),
	PERC_RET_VISITORS ("%retVisitors"),
	PERC_NEW_VISITS_1 ("%newVisits1"),
	PERC_NEW_VISITS_2 ("%newVisits2"),
	AVG_VISIT_DURATION ("avgVisitDur"),
	AVG_CCU ("avgCcu"),
	PEAK_CCU ("peakCcu"),
	ROOMS_CREATED ("rooms"),
	AVG_ROOM_DURATION ("avgRoomDur"),
	PERC_GAME_ROOMS ("%games"),
	ROOM_JOINS ("joins"),
	AVG_ROOM_JOINS ("avgJoins"),
	EXCEPTIONS ("exceptions"),
	UNIQUE_EXCEPTIONS ("uExceptions");

	private String value;

	/**
	 * Each constant passes its key here once, and value is not reassigned anywhere afterwards.
	 */
	private Metric(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
