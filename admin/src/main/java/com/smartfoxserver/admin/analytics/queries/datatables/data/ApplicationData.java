/*
 * Flattens one per-zone row of visit statistics into an SFSArray: the zone string first, then the
 * five shared BaseData values.
 */
package com.smartfoxserver.admin.analytics.queries.datatables.data;

import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.SFSArray;

public class ApplicationData extends BaseData implements ITableData
{
	public String zone;
	
	public ISFSArray toSFSArray()
	{
		ISFSArray sfsa = new SFSArray();
		
		sfsa.addString(zone);
		addBaseDatatoSFSArray(sfsa);
		
		return sfsa;
	}
}
