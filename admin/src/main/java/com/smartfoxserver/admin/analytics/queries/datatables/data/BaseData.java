/*
 * Holds the visit statistics common to several table row types; addBaseDatatoSFSArray appends
 * them, after whatever columns the caller added first, in fixed order.
 */
package com.smartfoxserver.admin.analytics.queries.datatables.data;

import com.smartfoxserver.entities.data.ISFSArray;

public class BaseData 
{
	public long visits;
	public long uniqueVisitors;
	public long newVisitors;
	public double percNewVisits;
	public long avgVisitDuration;

	public void addBaseDatatoSFSArray(ISFSArray sfsa)
	{
		sfsa.addLong(visits);
		sfsa.addLong(uniqueVisitors);
		sfsa.addLong(newVisitors);
		sfsa.addDouble(percNewVisits);
		sfsa.addLong(avgVisitDuration);
	}
}
