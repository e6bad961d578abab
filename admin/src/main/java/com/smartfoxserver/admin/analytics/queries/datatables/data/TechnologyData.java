/*
 * Flattens one row keyed by client platform and version into an SFSArray: those two strings first,
 * then the five shared BaseData values.
 */
package com.smartfoxserver.admin.analytics.queries.datatables.data;

import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.SFSArray;

public class TechnologyData extends BaseData implements ITableData
{
	public String clientPlatform;
	public String clientVersion;

	public ISFSArray toSFSArray()
	{
		ISFSArray sfsa = new SFSArray();
		
		sfsa.addString(clientPlatform);
		sfsa.addString(clientVersion);
		addBaseDatatoSFSArray(sfsa);
		
		return sfsa;
	}
}
