/*
 * Sets up the administration Zone when the extension starts. It applies the remote-admin
 * encryption setting to the Zone and creates a chat Room that is never removed. It then registers
 * the server event handlers supplied by the service provider, a general "admin" request handler,
 * and one request handler per admin module built from the loaded admin configuration. The module
 * handlers and their ids are kept in order for later lookup, so the getters here depend on init
 * having run first.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.admin.handlers.requests.AdminReqHandler;
import com.smartfoxserver.admin.handlers.requests.BaseAdminModuleReqHandler;
import com.smartfoxserver.admin.services.IServiceProvider;
import com.smartfoxserver.admin.services.ServiceProvider;
import com.smartfoxserver.admin.services.adminsetup.AdminConfig;
import com.smartfoxserver.admin.services.adminsetup.IAdminSetupManager;
import com.smartfoxserver.admin.services.eventhandling.IEventHandlersSetupper;
import com.smartfoxserver.api.CreateRoomSettings;
import com.smartfoxserver.config.RemoteAdminSettings;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.SFSRoomRemoveMode;
import com.smartfoxserver.entities.SFSRoomSettings;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.exceptions.SFSCreateRoomException;
import com.smartfoxserver.extensions.BaseServerEventHandler;
import com.smartfoxserver.extensions.ExtensionLogLevel;
import com.smartfoxserver.extensions.SFSExtension;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class AdminExtension extends SFSExtension
{
	public final static String	ADMIN_ROOM_NAME					= "AdminRoom";

	/**
	 * Used both as the command name and as the only key of the payload sent by
	 * sendUnexpectedError.
	 */
	public final static String	RESP_ERROR						= "error";
	
	private IServiceProvider	provider;
	private IAdminSetupManager	configManager;
	
	
	private List<BaseAdminModuleReqHandler>	handlers;
	/**
	 * Created lazily on the first module registration, so it stays null when the configuration
	 * yields no module handlers.
	 */
	private List<String>					moduleIDs;
	
	
	@Override
	public void init()
	{
		trace(ExtensionLogLevel.DEBUG, "Admin Extension started");
		
		// Get services
		provider = ServiceProvider.getInstance();
		
		// Set encryption on private Zone
		RemoteAdminSettings settings = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings();
		
		// Obtain Zone
		Zone zone = SmartFoxServer.getInstance().getZoneManager().getZoneByName("--=={{{ AdminZone }}}==--");

		// Configure Zone for encryption
		zone.setEncrypted(settings.useEncryption);
		
		// The Zone flag is set from the setting either way; only the debug trace depends on it.
		if (settings.useEncryption)
		{
			trace(ExtensionLogLevel.DEBUG, "Encryption enabled on admin Zone");
		}
		
		// Create admin chat room
		CreateRoomSettings crs = new CreateRoomSettings();
		crs.setName(ADMIN_ROOM_NAME);
		crs.setMaxUsers(1000);
		// Zero allowed variables means the Room carries no Room variables; it only serves chat and
		// user presence.
		crs.setMaxVariablesAllowed(0);
		crs.setGame(false);
		// The Room is never auto-removed, so it survives while empty.
		crs.setAutoRemoveMode(SFSRoomRemoveMode.NEVER_REMOVE);
		crs.setRoomSettings(EnumSet.of(
												SFSRoomSettings.USER_ENTER_EVENT,
												SFSRoomSettings.USER_EXIT_EVENT,
												SFSRoomSettings.USER_VARIABLES_UPDATE_EVENT,
												SFSRoomSettings.PUBLIC_MESSAGES
												));

		// A creation failure is only logged, and init goes on so event and request handlers are
		// still registered.
		try
		{
			sfsApi.createRoom(getParentZone(), crs, null, false, null, false, false);
		}
		catch (SFSCreateRoomException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to create admin chat room due to this error: " + e.getMessage());
		}
		
		//--- Init Event Handlers ---
		IEventHandlersSetupper ehs = provider.getEventHandlersSetupper();
		
		Map<SFSEventType, BaseServerEventHandler> evtHandlers = ehs.initAdminServerEventListeners(this);
		// Each event type returned by the setupper gets its handler bound to this extension.
		for (Map.Entry<SFSEventType, BaseServerEventHandler> entry : evtHandlers.entrySet()) {
			addEventHandler(entry.getKey(), entry.getValue());
		}

		//--- Init Request Handlers ---
		addRequestHandler("admin", new AdminReqHandler());
		
		// --- Init administration modules ---
		configManager = provider.getConfigManager();
		
		// Load admin module config
		configManager.loadAdminConfig(this);
		
		// Init admin handlers
		handlers = configManager.initAdminHandlers();

		// Register and enable administration module request handlers
		for (BaseAdminModuleReqHandler handler : handlers) {
			// Each module is registered under its own command prefix, and its id is recorded in
			// the same order as handlers.
			addModuleRequestHandler(handler);
		}
	}

	@Override
	public void destroy()
	{
		super.destroy();
		trace(ExtensionLogLevel.DEBUG, "Admin Extension shut down");
	}

	
	/**
	 * Sends an error message back to the client. The error response has a single string field, "error" , 
	 * which is used by the client to display feedback in case of errors.
	 * 
	 * @param message
	 * @param recipient
	 */
	public void sendUnexpectedError(String message, User recipient)
	{
		SFSObject params = new SFSObject();
		params.putString(AdminExtension.RESP_ERROR, message);

		// The error text is carried under the "error" key and sent with the "error" command to the
		// single recipient.
		send(RESP_ERROR, params, recipient);
	}
	
	/**
	 * Returns the modules identifiers installed in the administration tool.
	 */
	public List<String> getModuleIDs()
	{
		return moduleIDs;
	}
	
	/**
	 * Returns the modules configurations loaded from the admin configuration file.
	 */
	public List<AdminConfig.ModuleConfig> getModulesConfig()
	{
		// Delegates to the config manager, whose data is filled by loadAdminConfig during init.
		return configManager.getModulesConfig();
	}
	
	public boolean isVersionCheckDisabled()
	{
		return configManager.isVersionCheckDisabled();
	}
	
	/**
	 * Returns the first handler, in registration order, that is an instance of the given class or
	 * one of its subclasses, or null when none matches.
	 */
	public BaseAdminModuleReqHandler getModuleReqHandler(Class<?> moduleReqHandlerClass)
	{
		for(BaseAdminModuleReqHandler handler: handlers)
		{
			if (moduleReqHandlerClass.isInstance(handler))
				return handler;
		}
		
		return null;
	}
		
	//---------------------------------------------------------------
	
	private void addModuleRequestHandler(BaseAdminModuleReqHandler moduleInstance)
	{
		addRequestHandler(moduleInstance.getCommandPrefix(), moduleInstance);
		
		if (moduleIDs == null)
			moduleIDs = new LinkedList<String>();
		
		// Ids are appended, so the list order matches the handler registration order.
		moduleIDs.add(moduleInstance.getModuleId());
	}
	
}
