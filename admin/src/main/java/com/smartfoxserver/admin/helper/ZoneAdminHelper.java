/*
 * Wraps one Zone for the admin tool, returning its extension or, if none, a FakeNullExtension with
 * empty fields.
 */
package com.smartfoxserver.admin.helper;

import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.util.IAdminHelper;

public class ZoneAdminHelper implements IAdminHelper
{
	private Zone zone;
	
	public ZoneAdminHelper(Zone zone)
	{
		this.zone = zone;
	}

	public Object getExtension()
	{
		if (zone.getExtension() != null)
			return zone.getExtension();
		else
			return new FakeNullExtension();
	}
}
