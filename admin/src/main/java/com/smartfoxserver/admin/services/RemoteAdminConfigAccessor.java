package com.smartfoxserver.admin.services;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.config.RemoteAdminSettings;

/**
 * Reads the remote admin settings from the live server settings, so that changes made by the
 * server configurator are seen at once.
 */
public class RemoteAdminConfigAccessor
{
	public RemoteAdminSettings getRemoteAdminSettings()
	{
		return SmartFoxServer.getInstance().getConfigurator().getServerSettings().remoteAdmin;
	}
}
