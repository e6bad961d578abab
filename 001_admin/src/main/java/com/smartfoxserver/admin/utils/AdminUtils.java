package com.smartfoxserver.admin.utils;

import com.smartfoxserver.admin.services.ServiceProvider;
import com.smartfoxserver.config.AdminUser;

public final class AdminUtils
{
	private AdminUtils()
	{
	}

	/**
	 * The administrator with this login name in the remote admin settings, or null.
	 */
	public static AdminUser getAdminByName(String name)
	{
		for (AdminUser admin : ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings().getAdministrators())
		{
			if (admin.login.equals(name))
				return admin;
		}

		return null;
	}
}
