/*
 * Base for the admin modules' request handlers. The server's generic client-request entry point
 * hands each request straight to the subclass's handleAdminRequest. Replies go through the parent
 * extension, addressed to one user, to a list of users, or to the admin-room users who have this
 * module open.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.entities.match.MatchExpression;
import com.smartfoxserver.entities.match.StringMatch;
import com.smartfoxserver.extensions.BaseClientRequestHandler;

import java.io.File;
import java.util.List;

/**
 * Base of every admin module's request handler. Requests arrive as "prefix.command"; responses go
 * out the same way, to the requester or to every administrator who shows the module.
 */
public abstract class BaseAdminModuleReqHandler extends BaseClientRequestHandler
{
	/**
	 * This is a relative path, resolved against the working directory. Only whether the file
	 * exists is checked; its contents are never read.
	 */
	private static final String UPLOADS_LOCK_FILE = "config/UploadsLock.txt";

	protected final SmartFoxServer sfs;
	private final String commandPrefix;
	private final String moduleId;

	protected BaseAdminModuleReqHandler(String commandPrefix, String moduleId)
	{
		this.sfs = SmartFoxServer.getInstance();
		this.commandPrefix = commandPrefix;
		this.moduleId = moduleId;
	}

	public String getCommandPrefix()
	{
		return commandPrefix;
	}

	public String getModuleId()
	{
		return moduleId;
	}

	public abstract void handleAdminRequest(User sender, ISFSObject params);

	@Override
	public void handleClientRequest(User sender, ISFSObject params, TransportType txType)
	{
		handleAdminRequest(sender, params);
	}

	protected void sendResponse(String cmd, ISFSObject params, User recipient)
	{
		// List.of throws on null, so a recipient must always be given.
		sendResponse(cmd, params, List.of(recipient));
	}

	protected void sendResponse(String cmd, User recipient)
	{
		sendResponse(cmd, null, recipient);
	}

	protected void sendResponse(String cmd, ISFSObject params, List<User> recipients)
	{
		// A null params becomes an empty object, so every reply carries a payload. For example,
		// prefix "zoneMonitor" and cmd "data" are sent as "zoneMonitor.data".
		getParentExtension().send(commandPrefix + "." + cmd, params != null ? params : new SFSObject(), recipients);
	}

	/**
	 * The administrators in the admin room whose "mod" user variable names this module.
	 */
	protected List<User> getModuleUsers()
	{
		// The admin room must exist in the parent Zone, because the result of this lookup is used
		// without a null check.
		return getApi().findUsers(getParentExtension().getParentZone().getRoomByName(AdminExtension.ADMIN_ROOM_NAME).getUserList(), new MatchExpression("mod", StringMatch.EQUALS, moduleId), 0);
	}

	protected boolean isModuleLocked()
	{
		return new File(UPLOADS_LOCK_FILE).exists();
	}

	/**
	 * The cast requires the parent extension to be an AdminExtension.
	 */
	protected void sendUnexpectedError(String message, User recipient)
	{
		((AdminExtension) getParentExtension()).sendUnexpectedError(message, recipient);
	}
}
