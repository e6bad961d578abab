/*
 * Serves the admin Ban Manager module. It lists zones, lists and removes name bans per zone and IP
 * bans, and bans a user by name. After each removal it resends the matching list, so the client
 * sees the state after its change. Both lists leave out expired bans. A ban goes to the banned
 * user manager with the live User object when the named user is in the zone, and by name and zone
 * otherwise.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.entities.BannedUser;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.entities.managers.BanMode;
import com.smartfoxserver.entities.managers.IBannedUserManager;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.util.ArrayList;
import java.util.List;

@MultiHandler
@Instantiation(value = Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class BanManagerModuleReqHandler extends BaseAdminModuleReqHandler
{
	public final static String MODULE_ID = "BanManager";
	private static final String COMMANDS_PREFIX = "banManager";
	
	// Requests
	private final String REQ_GET_ZONES = "getZones";
	private final String REQ_GET_USERNAMES = "getUNames";
	private final String REQ_GET_IPADDRESSES = "getIPs";
	private final String REQ_REMOVE_USERNAMES = "removeUNames";
	private final String REQ_REMOVE_IPADDRESSES = "removeIPs";
	private final String REQ_BAN = "ban";
	
	// Responses
	private final String RESP_ZONES = "zones";
	private final String RESP_USERNAMES = "uNames";
	private final String RESP_IPADDRESSES = "IPs";
	
	public BanManagerModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}
	

	@Override
	public void handleAdminRequest(final User sender, final ISFSObject params)
	{
		String cmd = params.getString("__[[REQUEST_ID]]__");

		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

		if (cmd.equals(REQ_GET_ZONES))
		{
			ArrayList<String> zones = new ArrayList<String>();

			for (Zone zone : sfs.getZoneManager().getZoneList())
			{
				// The zone this extension belongs to is left out, compared by reference.
				if (zone != getParentExtension().getParentZone())
					zones.add(zone.getName());
			}

			outParams.putStringArray("zones", zones);
			sendResponse(RESP_ZONES, outParams, sender);
		}

		else if (cmd.equals(REQ_GET_USERNAMES))
		{
			String zoneName = params.getString("zone");
			sendBannedUsernames(zoneName, sender);
		}
		
		else if (cmd.equals(REQ_GET_IPADDRESSES))
		{
			sendBannedIPs(sender);
		}

		else if (cmd.equals(REQ_REMOVE_USERNAMES))
		{
			IBannedUserManager banManager = sfs.getBannedUserManager();

			String zoneName = params.getString("zone");
			String paramName = "uNames";

			// A null uNames value removes every name ban of the zone; otherwise only the listed
			// names are removed, each through the same by-name call.
			if (params.isNull(paramName))
			{
				for (BannedUser u : banManager.getBannedUsersByName(zoneName))
					banManager.removeBannedUser(u.getName(), zoneName, BanMode.BY_NAME);
			}
			else
			{
				@SuppressWarnings("unchecked")
				List<String> toBeRemoved = (List<String>) params.getStringArray(paramName);

				for (int i = 0; i < toBeRemoved.size(); i++)
					banManager.removeBannedUser(toBeRemoved.get(i), zoneName, BanMode.BY_NAME);
			}

			sendBannedUsernames(zoneName, sender);
		}
		
		else if (cmd.equals(REQ_REMOVE_IPADDRESSES))
		{
			IBannedUserManager banManager = sfs.getBannedUserManager();

			String paramName = "IPs";

			if (params.isNull(paramName))
			{
				// IP bans are not tied to a zone, so removal passes a null zone and the address as
				// the key.
				for (BannedUser u : banManager.getBannedUsersByIp())
					banManager.removeBannedUser(u.getIpAddress(), null, BanMode.BY_ADDRESS);
			}
			else
			{
				@SuppressWarnings("unchecked")
				List<String> toBeRemoved = (List<String>) params.getStringArray(paramName);

				for (int i = 0; i < toBeRemoved.size(); i++)
					banManager.removeBannedUser(toBeRemoved.get(i), null, BanMode.BY_ADDRESS);
			}

			sendBannedIPs(sender);
		}

		else if (cmd.equals(REQ_BAN))
		{
			String zone = params.getString("zone");
			String name = params.getString("name");
			String message = params.getString("msg");
			int delay = params.getInt("delay");
			String reason = params.getString("reason");
			// Any negative minute count maps to Integer.MAX_VALUE. For example, -1 gives
			// 2147483647, while 0 passes through as 0.
			int duration = (params.getInt("durMins") > -1) ? params.getInt("durMins") : Integer.MAX_VALUE;

			// An online user is banned through its User object, which also takes the message and
			// delay. An offline name is banned by name and zone with the sender's name recorded,
			// and the message and delay are not used.
			User user = sfs.getZoneManager().getZoneByName(zone).getUserByName(name);

			if (user != null)
				sfs.getBannedUserManager().banUser(user, sender, duration, BanMode.BY_NAME, reason, message, delay);
			else
				sfs.getBannedUserManager().banUser(name, zone, duration, BanMode.BY_NAME, reason, sender.getName());
		}

	}

	private void sendBannedUsernames(String zoneName, User recipient)
	{
		ISFSArray bannedUsers = new SFSArray();

		IBannedUserManager banManager = sfs.getBannedUserManager();
		
		for (BannedUser u : banManager.getBannedUsersByName(zoneName))
		{
			// Expired entries are skipped here but not removed from the manager; each kept entry
			// is sent in its own array form.
			if (!u.isExpired())
				bannedUsers.addSFSArray(u.toSFSArray());
		}

		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray("uNames", bannedUsers);

		sendResponse(RESP_USERNAMES, outParams, recipient);
	}	
	
	private void sendBannedIPs(User recipient)
	{
		ISFSArray bannedUsers = new SFSArray();

		IBannedUserManager banManager = sfs.getBannedUserManager();
		
		for (BannedUser u : banManager.getBannedUsersByIp())
		{
			if (!u.isExpired())
				bannedUsers.addSFSArray(u.toSFSArray());
		}

		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray("IPs", bannedUsers);

		sendResponse(RESP_IPADDRESSES, outParams, recipient);
	}
}
