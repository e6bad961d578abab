/*
 * Reads the module list and version-check flag from the admin JSON file, then builds each listed
 * module's request handler by reflection. loadAdminConfig must run before initAdminHandlers,
 * because it stores the extension used for error traces and replaces the empty default config. Any
 * read or parse failure leaves an empty config, so no handlers are built.
 */
package com.smartfoxserver.admin.services.adminsetup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the admin configuration file and creates the request handler of each configured module.
 */
public class AdminSetupManager implements IAdminSetupManager
{
	private static final String CONFIG_FILE = "config/admin/admin-config.json";

	private AdminExtension extension;
	/**
	 * Starts empty, so before any load the getters return an empty module list and false.
	 */
	private AdminConfig config = new AdminConfig();

	@Override
	public void loadAdminConfig(AdminExtension extension)
	{
		this.extension = extension;

		try
		{
			config = new ObjectMapper().readValue(new File(CONFIG_FILE), AdminConfig.class);
		}
		catch (IOException e)
		{
			// With no readable configuration, no module is loaded.
			config = new AdminConfig();
			extension.trace(ExtensionLogLevel.ERROR, "Unable to read " + CONFIG_FILE + ": " + e.getMessage());
		}
	}

	@Override
	public List<BaseAdminModuleReqHandler> initAdminHandlers()
	{
		List<BaseAdminModuleReqHandler> handlers = new ArrayList<>();

		for (AdminConfig.ModuleConfig module : config.modules)
		{
			try
			{
				// Needs an accessible no-argument constructor. A missing class such as
				// no.such.Handler, or one that does not extend BaseAdminModuleReqHandler, is
				// logged and skipped while the remaining modules still load.
				handlers.add((BaseAdminModuleReqHandler) Class.forName(module.className).getDeclaredConstructor().newInstance());
			}
			catch (ReflectiveOperationException | ClassCastException e)
			{
				extension.trace(ExtensionLogLevel.ERROR, "Unable to load admin module " + module.id + ": " + e);
			}
		}

		return handlers;
	}

	@Override
	public List<AdminConfig.ModuleConfig> getModulesConfig()
	{
		// This is the live configured list, so it still holds entries whose handler failed to
		// load.
		return config.modules;
	}

	@Override
	public boolean isVersionCheckDisabled()
	{
		return config.disableVersionCheck;
	}
}
