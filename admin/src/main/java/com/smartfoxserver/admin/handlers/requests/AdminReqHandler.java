/*
 * Serves the admin halt and restart commands. Each request is checked against the administrator
 * list from the remote admin settings, matched by sender name. Only a sender whose entry allows
 * halting may stop or restart the server; anyone else gets an IllegalRequestException.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.admin.exceptions.IllegalRequestException;
import com.smartfoxserver.admin.services.ServiceProvider;
import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.config.AdminUser;
import com.smartfoxserver.config.RemoteAdminSettings;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.extensions.BaseClientRequestHandler;
import com.smartfoxserver.extensions.ExtensionLogLevel;

@MultiHandler
@Instantiation(value = Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class AdminReqHandler extends BaseClientRequestHandler
{
	public final static String COMMANDS_PREFIX = "admin";
	
	// Reference to SFS Singleton
	protected final SmartFoxServer sfs;
	/**
	 * Fetched once in the constructor; every request then reads its administrator list.
	 */
	private final RemoteAdminSettings settings;
	
	// Requests
	private final String REQ_HALT_SERVER = "halt";
	private final String REQ_RESTART_SERVER = "restart";
	
	public AdminReqHandler()
	{
		sfs = SmartFoxServer.getInstance();
		settings = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings();
	}

	@Override
	public void handleClientRequest(User sender, ISFSObject params, TransportType txType)
	{
		// check if administrator is allowed to run destructive commands
		boolean isReqValid = false;
		
		// The first entry whose login equals the sender name and whose allowHalt flag is set
		// grants the request. A matching login with allowHalt false does not end the search, so a
		// later matching entry can still grant it.
		for (AdminUser admin : settings.getAdministrators())
		{
			if (admin.login.equals(sender.getName()) && admin.allowHalt)
			{
				isReqValid = true;
				break;
			}
		}
			
		if (isReqValid)
		{
			// The command name travels under this reserved key. An allowed sender whose command is
			// neither halt nor restart gets no response and no action.
			String cmd = params.getString("__[[REQUEST_ID]]__");
			
			if (cmd.equals(REQ_HALT_SERVER))
			{
				trace(ExtensionLogLevel.INFO, "Halting SmartFoxServer...");
				SmartFoxServer.getInstance().halt();
			}
			else if (cmd.equals(REQ_RESTART_SERVER))
			{
				trace(ExtensionLogLevel.INFO, "Restarting SmartFoxServer...");
				SmartFoxServer.getInstance().restart();
			}
		}
		else
		{
			// The same exception is raised whatever command was asked for, since the command is
			// read only after the permission check passes.
			throw new IllegalRequestException("Administrator '"+sender.getName()+"' is not allowed to halt or restart this SmartFoxServer instance");
		}
	}

}
