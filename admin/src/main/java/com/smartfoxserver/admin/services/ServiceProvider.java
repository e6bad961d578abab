/*
 * Holds one shared instance of each admin service and hands them out through IServiceProvider. The
 * three services are built once, when the class is initialised, so every caller of getInstance
 * gets the same objects for the life of the loaded class.
 */
package com.smartfoxserver.admin.services;

import com.smartfoxserver.admin.services.adminsetup.AdminSetupManager;
import com.smartfoxserver.admin.services.adminsetup.IAdminSetupManager;
import com.smartfoxserver.admin.services.eventhandling.EventHandlersSetupper;
import com.smartfoxserver.admin.services.eventhandling.IEventHandlersSetupper;

public class ServiceProvider implements IServiceProvider
{
	/**
	 * Created eagerly at class initialisation, so getInstance needs no locking and never returns
	 * null.
	 */
	private static final ServiceProvider instance = new ServiceProvider();

	private final RemoteAdminConfigAccessor remoteAdminConfigAccessor = new RemoteAdminConfigAccessor();
	private final IEventHandlersSetupper eventHandlersSetupper = new EventHandlersSetupper();
	private final IAdminSetupManager configManager = new AdminSetupManager();

	public static ServiceProvider getInstance()
	{
		return instance;
	}

	@Override
	public RemoteAdminConfigAccessor getRemoteAdminConfigAccessor()
	{
		return remoteAdminConfigAccessor;
	}

	@Override
	public IEventHandlersSetupper getEventHandlersSetupper()
	{
		return eventHandlersSetupper;
	}

	@Override
	public IAdminSetupManager getConfigManager()
	{
		return configManager;
	}
}
