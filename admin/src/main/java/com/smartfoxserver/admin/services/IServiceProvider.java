package com.smartfoxserver.admin.services;

import com.smartfoxserver.admin.services.adminsetup.IAdminSetupManager;
import com.smartfoxserver.admin.services.eventhandling.IEventHandlersSetupper;

/**
 * The services the admin extension and its handlers take: the remote admin settings, the event
 * handlers and the admin modules setup.
 */
public interface IServiceProvider
{
	RemoteAdminConfigAccessor getRemoteAdminConfigAccessor();

	IEventHandlersSetupper getEventHandlersSetupper();

	IAdminSetupManager getConfigManager();
}
