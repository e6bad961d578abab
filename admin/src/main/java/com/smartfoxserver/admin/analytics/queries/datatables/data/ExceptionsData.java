/*
 * Flattens one exception-summary row into an SFSArray of type, description and count, in that
 * order; unlike the other rows it carries no visit statistics.
 */
package com.smartfoxserver.admin.analytics.queries.datatables.data;

import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.SFSArray;

public class ExceptionsData implements ITableData
{
	public String type;
	public String description;
	public long count;
	
	public ISFSArray toSFSArray()
	{
		ISFSArray sfsa = new SFSArray();
		
		sfsa.addString(type);
		sfsa.addString(description);
		sfsa.addLong(count);
		
		return sfsa;
	}
}
