/*
 * Models a main time window and an optional comparison window for analytics queries, with
 * conversion to and from an SFSObject and to readable text. newFromSFSObject parses ISO local
 * date-time strings under the keys mfrom, mto, cfrom and cto, and toSFSObject writes the same keys
 * back in the same format, so the two round-trip. The comparison window counts only when both of
 * its bounds are present, a rule kept alike by doCompare, the parser and the serializer.
 */
package com.smartfoxserver.admin.analytics;

import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class StatsDataRange
{
	/**
	 * Display pattern of day, month, year and hour, used only by the text methods, so minutes and
	 * seconds never appear in toString.
	 */
	private static DateTimeFormatter date_hour_dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH");
	private static DateTimeFormatter iso_dtf = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
	
	public LocalDateTime mainFrom;
	public LocalDateTime mainTo;
	public LocalDateTime compareFrom;
	public LocalDateTime compareTo;

	public boolean doCompare()
	{
		if (compareFrom != null && compareTo != null)
			return true;
		else
			return false;
	}
	
	public static StatsDataRange newFromSFSObject(ISFSObject obj)
	{
		StatsDataRange sdr = new StatsDataRange();
		sdr.mainFrom = LocalDateTime.parse(obj.getString("mfrom"), iso_dtf);
		sdr.mainTo = LocalDateTime.parse(obj.getString("mto"), iso_dtf);
		
		// A lone cfrom or cto is ignored, leaving both compare fields null so doCompare stays
		// false.
		if (obj.containsKey("cfrom") && obj.containsKey("cto"))
		{
			sdr.compareFrom = LocalDateTime.parse(obj.getString("cfrom"), iso_dtf);
			sdr.compareTo = LocalDateTime.parse(obj.getString("cto"), iso_dtf);
		}

		return sdr;
	}
	
	@Override
	public String toString()
	{
		String mainString = getMainString();
		String compString = getCompareString();
		return mainString + (compString != null ? " vs " + compString : "");		
	}

	public String getMainString()
	{
		return "[" + mainFrom.format(date_hour_dtf) + "h >> " + mainTo.format(date_hour_dtf) + "h]";
	}

	public String getCompareString()
	{
		return this.doCompare() ? "[" + compareFrom.format(date_hour_dtf) + "h >> " + compareTo.format(date_hour_dtf) + "h]" : null;
	}
	
	public ISFSObject toSFSObject()
	{
		ISFSObject obj = new SFSObject();
		obj.putString("mfrom", mainFrom.format(iso_dtf));
		obj.putString("mto", mainTo.format(iso_dtf));
		
		if (compareFrom != null && compareTo != null)
		{
			obj.putString("cfrom", compareFrom.format(iso_dtf));
			obj.putString("cto", compareTo.format(iso_dtf));
		}
				
		return obj;
	}	
	
	/**
	 * Interprets the local date-time in the JVM default time zone, so the same range gives
	 * different epoch millis on servers set to different zones.
	 */
	public static long dateTimeToMillis(LocalDateTime dateTime)
	{
	    return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
