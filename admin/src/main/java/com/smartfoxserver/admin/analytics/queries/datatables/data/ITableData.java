/*
 * Common contract letting any table row be serialized as one SFSArray.
 */
package com.smartfoxserver.admin.analytics.queries.datatables.data;

import com.smartfoxserver.entities.data.ISFSArray;

public interface ITableData
{
	public ISFSArray toSFSArray();
}
