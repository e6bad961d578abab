/*
 * Contract for loading the admin configuration, building the module request handlers from it and
 * exposing its module list and version-check flag.
 */
package com.smartfoxserver.admin.services.adminsetup;

import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.admin.handlers.requests.BaseAdminModuleReqHandler;

import java.util.List;

public interface IAdminSetupManager
{
	void loadAdminConfig(AdminExtension extension);

	List<BaseAdminModuleReqHandler> initAdminHandlers();

	List<AdminConfig.ModuleConfig> getModulesConfig();

	boolean isVersionCheckDisabled();
}
