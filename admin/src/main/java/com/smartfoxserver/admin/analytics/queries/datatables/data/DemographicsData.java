/*
 * Flattens one per-country row into an SFSArray: the country and countryName strings first, then
 * the five shared BaseData values in their fixed order.
 */
package com.smartfoxserver.admin.analytics.queries.datatables.data;

import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.SFSArray;

public class DemographicsData extends BaseData implements ITableData
{
	public String country;
	public String countryName;
	
	public ISFSArray toSFSArray()
	{
		ISFSArray sfsa = new SFSArray();
		
		sfsa.addString(country);
		sfsa.addString(countryName);
		addBaseDatatoSFSArray(sfsa);
		
		return sfsa;
	}
}
