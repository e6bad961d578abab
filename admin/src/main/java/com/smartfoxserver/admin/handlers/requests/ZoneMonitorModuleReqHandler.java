/*
 * Serves admin-panel requests that inspect and control zones, rooms and users. A single entry
 * method reads a request id from the incoming object and branches to one command. The data command
 * builds zone, room and user lists, capped at 500 entries each, and can add the detailed
 * parameters of one monitored zone, room or user. Those parameters come from text descriptor files
 * that an expression binding engine fills with values from live objects, and the result is then
 * parsed as JSON. Update commands pass client-sent setting arrays to a shared SettingsUpdater
 * after making sure the target has an admin helper attached. Descriptor files are read once and
 * cached in instance fields under a lock.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.admin.binding.ExpressionBindingEngine;
import com.smartfoxserver.admin.binding.IExpressionBinder;
import com.smartfoxserver.admin.binding.analyzer.BasicValueAnalyzer;
import com.smartfoxserver.admin.binding.analyzer.EnumToStringAnalyzer;
import com.smartfoxserver.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.admin.binding.analyzer.ListAnalyzer;
import com.smartfoxserver.admin.binding.analyzer.ListToStringAnalyzer;
import com.smartfoxserver.admin.configurator.SettingUpdateException;
import com.smartfoxserver.admin.configurator.SettingsUpdater;
import com.smartfoxserver.admin.helper.ExtensionsHelper;
import com.smartfoxserver.admin.helper.RoomAdminHelper;
import com.smartfoxserver.admin.helper.UserAdminHelper;
import com.smartfoxserver.admin.helper.ZoneAdminHelper;
import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.config.ZoneSettings;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.SFSRoom;
import com.smartfoxserver.entities.SFSUser;
import com.smartfoxserver.entities.SFSZone;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.entities.managers.BanMode;
import com.smartfoxserver.entities.managers.SFSZoneManager;
import com.smartfoxserver.entities.match.MatchExpression;
import com.smartfoxserver.exceptions.SFSException;
import com.smartfoxserver.extensions.ExtensionLogLevel;
import com.smartfoxserver.game.SFSGame;
import com.smartfoxserver.mmo.MMORoom;
import com.smartfoxserver.util.JSONUtil;
import com.smartfoxserver.util.stats.ITrafficMeter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked as a multi-command, single-instance handler, so the descriptor caches and helper fields
 * below are shared by every request this handler receives.
 */
@MultiHandler
@Instantiation(value = Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ZoneMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
	private Logger logger;
	/**
	 * Reloaded before each room-config request and bound into the room binding engine under the
	 * name "extensionsHelper".
	 */
	private ExtensionsHelper extensionsHelper;
	/**
	 * Shared by zone, room and user updates and by room creation; every call receives the target
	 * object and an ISFSArray of settings sent by the client.
	 */
	private SettingsUpdater settingsUpdater;

	/**
	 * Request ids compared with the value read from the request-id key; each id has exactly one
	 * branch in handleAdminRequest, and an id that matches none gets no response.
	 */
	private final String REQ_GET_DATA = "getData";
	private final String REQ_SET_ZONE_SETTINGS = "setZoneSettings";
	private final String REQ_SET_ROOM_SETTINGS = "setRoomSettings";
	private final String REQ_SET_USER_SETTINGS = "setUserSettings";

	private final String REQ_RELOAD_ZONE_EXT = "reloadZoneExt";
	private final String REQ_RELOAD_WORDS = "reloadWords";

	/**
	 * User-control commands; each looks the user up by name inside the named zone and does nothing
	 * if either lookup fails.
	 */
	private final String REQ_DISCONNECT_USER = "disconnUser";
	private final String REQ_KILL_USER_CONNECTION = "killUserConn";
	private final String REQ_KICK_USER = "kickUser";
	private final String REQ_BAN_USER = "banUser";

	/**
	 * Room commands; getRoomConfig and createRoom are used together, the first sending the
	 * settings form with its defaults and the second applying the filled-in form.
	 */
	private final String REQ_GET_ROOM_CONFIG = "getRoomConfig";
	private final String REQ_CREATE_ROOM = "createRoom";
	private final String REQ_REMOVE_ROOM = "removeRoom";
	private final String REQ_ADMIN_MSG = "adminMsg";
	private final String REQ_BAN_USERS_FROM_ROOM = "banUsersFromRoom";
	private final String REQ_REMOVE_ROOM_BANS = "removeRoomBans";

	/**
	 * Both constants are passed to the base constructor as the command prefix and module id.
	 */
	public static final String MODULE_ID = "ZoneMonitor";
	public static final String COMMANDS_PREFIX = "zoneMonitor";

	/**
	 * Response command names passed to sendResponse; the error variants carry their text under the
	 * "error" key.
	 */
	private final String RESP_DATA = "data";
	private final String RESP_UNEXPECTED_ERROR = "unexpError";
	private final String RESP_UPDATE_ERROR = "updateError";
	private final String RESP_ROOM_CONFIG = "roomConfig";
	private final String RESP_ROOM_CONFIG_ERROR = "roomConfigErr";
	private final String RESP_ROOM_CREATED = "roomCreated";
	private final String RESP_ROOM_CREATION_ERROR = "roomError";
	private final String RESP_BAN_FROM_ROOM_ERROR = "banError";

	/**
	 * Cap on the room and user entries sent back. When a list is longer, the real size and this
	 * limit are sent too: for example, 730 matching rooms give 500 entries plus rSize 730 and
	 * rLimit 500.
	 */
	public final int LIST_SIZE_LIMIT = 500;

	/**
	 * Compared with the "type" string of the monitored object; a type matching none of these
	 * leaves the object without "params", but it is still echoed back.
	 */
	private final String MONITORED_TYPE_ZONE = "zone";
	private final String MONITORED_TYPE_ROOM = "room";
	private final String MONITORED_TYPE_USER = "user";

	/**
	 * Relative path, so java.io.File resolves it against the process working directory.
	 */
	private final String DESCRIPTORS_FOLDER = "config/admin/descriptors/";
	/**
	 * Descriptor caches, null until first use and then filled inside synchronized(this). Nothing
	 * here sets them back to null, so each file is read only once per handler instance.
	 */
	private String zoneParamsDescriptor;
	private String roomParamsDescriptor;
	private String mmoParamsDescriptor;
	private String gameParamsDescriptor;
	private String userParamsDescriptor;
	private String roomConfigDescriptor;

	/**
	 * Helpers and the updater are created once here and reused by every request.
	 */
	public ZoneMonitorModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
		logger = LoggerFactory.getLogger(getClass());
		extensionsHelper = new ExtensionsHelper();
		settingsUpdater = new SettingsUpdater();
	}

	/**
	 * Dispatches on the request id. Only getData and getRoomConfig always reply. The other
	 * commands reply only with errors, or, for createRoom, with a success notice.
	 */
	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// Every branch below compares against this id.
		String cmd = params.getString("__[[REQUEST_ID]]__");
		// Filled and sent by the data branch and the error paths; createRoom sends it empty as its
		// success notice.
		ISFSObject outParams 	= new SFSObject();

		trace(ExtensionLogLevel.DEBUG, "Request received >> "+cmd);

		//----------------------------------------------------------

		if (cmd.equals(REQ_GET_DATA))
		{
			// Add Zone data
			if (params.getBool("zones"))
			{
				// Zone names and user counts, leaving out the zone that hosts this extension.
				outParams.putSFSArray("zones", getZonesData());
			}


			// Add rooms/users data
			if (params.getBool("rooms") || params.getBool("users"))
			{
				// When the zone is unknown, only "rooms" is set to null, even if only users were
				// requested.
				String zoneName = params.getString("zone");
				Zone zone 		= sfs.getZoneManager().getZoneByName(zoneName);

				if (zone != null)
				{
					// Selected room group
					String group 	= params.getString("group");

					// Room list
					if (params.getBool("rooms"))
					{
						// The group names are sent with every room list, so the client can offer
						// group selection.
						outParams.putStringArray("groups", zone.getGroups());

						// An empty group string selects all rooms in the zone; any other value
						// restricts the list to that group.
						List<Room> roomsList = !group.equals("") ? zone.getRoomListFromGroup(group) : zone.getRoomList();

						// Match expression
						if (params.containsKey("rFilter"))
						{
							// The filter runs before the cap, so rSize counts filtered rooms, not
							// all rooms.
							roomsList = getApi().findRooms(roomsList, MatchExpression.fromSFSArray(params.getSFSArray("rFilter")), 0);
						}
						//-----------

						outParams.putSFSArray("rooms", getRoomsData(roomsList, LIST_SIZE_LIMIT));

						// Strictly greater: a list of exactly 500 is sent whole, with no size
						// fields.
						if (roomsList.size() > LIST_SIZE_LIMIT)
						{
							outParams.putInt("rSize", roomsList.size());
							outParams.putInt("rLimit", LIST_SIZE_LIMIT);
						}
					}

					// User list
					if (params.getBool("users"))
					{
						// A "room" key takes priority over the group; with it, only that room's
						// users are listed.
						String roomName 			= params.containsKey("room") ? params.getString("room") : null;
						// Stays null only when the named room is missing, which produces a null
						// "users" entry.
						Collection<User> usersList 	= null;

						// All users from a room
						if (roomName != null)
						{
							Room room = zone.getRoomByName(roomName);
							if (room != null)
								usersList = room.getUserList();
						}

						// All users from a group
						else
							usersList = !group.equals("") ? zone.getUsersInGroup(group) : zone.getUserList();



						// If a users list was found we continue...
						if (usersList != null)
						{
							// Match expression
							if (params.containsKey("uFilter"))
							{
								// Same order as for rooms: filter first, then cap, so uSize
								// reflects the filtered count.
								usersList = getApi().findUsers(usersList, MatchExpression.fromSFSArray(params.getSFSArray("uFilter")), 0);
							}
							//-----------

							outParams.putSFSArray("users", getUsersData(usersList, LIST_SIZE_LIMIT));

							// The size fields appear only when entries were actually dropped.
							if (usersList.size() > LIST_SIZE_LIMIT)
							{
								outParams.putInt("uSize", usersList.size());
								outParams.putInt("uLimit", LIST_SIZE_LIMIT);
							}
						}

						// Room not found
						else
							outParams.putNull("users");
					}
				}

				// Zone not found
				else
					outParams.putNull("rooms");
			}

			//----------------------
			// Monitored object data
			//----------------------

			if (params.containsKey("monitored"))
			{
				// The incoming "monitored" object is filled in place with params, exclusions and
				// stats, then echoed back whole, so any client keys it carried come back
				// unchanged.
				String zoneName = params.getSFSObject("monitored").getString("zone");
				Zone monitoredZone = sfs.getZoneManager().getZoneByName(zoneName);

				// Zone is valid
				if (monitoredZone != null)
				{
					// Monitored object is: Zone
					if (params.getSFSObject("monitored").getString("type").equals(MONITORED_TYPE_ZONE))
					{
						// Null here means the descriptor could not be read or parsed; an error was
						// already sent to the sender, and the echoed object then has no "params".
						ISFSArray zoneParams = getZoneParameters(monitoredZone, sender);
						if (zoneParams != null)
						{
							params.getSFSObject("monitored").putSFSArray("params", zoneParams);

							// Parameters/properties to exclude
							List<String> exclude = new ArrayList<String>();

							// The exclude list names panels the client should hide for this
							// target.
							if (monitoredZone.getExtension() == null)
							{
								exclude.add("zoneExtension");
							}

							// The key is sent only when something is excluded, so a missing key
							// means nothing is hidden.
							if (exclude.size() > 0)
							{
								params.getSFSObject("monitored").putStringArray("exclude", exclude);
							}

							// The current user count is always sent; history is added only when
							// the client sets the "uc" flag.
							ISFSObject traffic = new SFSObject();
							traffic.putInt("current", monitoredZone.getUserCount());

							if (params.getSFSObject("monitored").getBool("uc"))
							{
								// The traffic meter is reached through the concrete
								// SFSZoneManager; the history goes out as data points together
								// with the sampling rate and last update time.
								ITrafficMeter tm = ((SFSZoneManager)sfs.getZoneManager()).getZoneTrafficMeter(zoneName);
								traffic.putIntArray("history", tm.getDataPoints());
								traffic.putInt("rate", tm.getSamplingRateMinutes());
								traffic.putLong("ts", tm.getLastUpdateMillis());
							}

							params.getSFSObject("monitored").putSFSObject("traffic", traffic);
						}
					}

					// Monitored object is: Room
					else if (params.getSFSObject("monitored").getString("type").equals(MONITORED_TYPE_ROOM))
					{
						// A room that no longer exists gets a null "params" entry, which the
						// client can use to detect removal.
						String roomName = params.getSFSObject("monitored").getString("name");
						Room monitoredRoom = monitoredZone.getRoomByName(roomName);

						// Room is valid
						if (monitoredRoom != null)
						{
							// Same null contract as for zones: an error was already sent and only
							// the echo follows.
							ISFSArray roomParams = getRoomParameters(monitoredRoom, sender);
							if (roomParams != null)
							{
								params.getSFSObject("monitored").putSFSArray("params", roomParams);

								// Parameters/properties to exclude
								List<String> exclude = new ArrayList<String>();

								// No extension -> disable relative panel
								if (monitoredRoom.getExtension() == null)
								{
									exclude.add("roomExtension");
								}

								// No game settings -> disable relative panel
								if (!(monitoredRoom instanceof SFSGame))
								{
									// Game settings apply only to SFSGame rooms.
									exclude.add("gameSettings");
								}

								// No mmo settings -> disable relative panel
								if (!(monitoredRoom instanceof MMORoom))
								{
									// Both spellings are excluded, so the panel is hidden
									// whichever key the client uses.
									exclude.add("mmoSettings");
									exclude.add("mMOSettings");
								}

								if (exclude.size() > 0)
								{
									params.getSFSObject("monitored").putStringArray("exclude", exclude);
								}


								//--------------------------------------------------------------
								// Retrieve the list of ban rules from the room-level BanLedger
								//--------------------------------------------------------------
								Map<String, Long> bannedUsers = ((SFSRoom)monitoredRoom).getBanLedger().getBannedList();
								// Names and expiry values are sent as two parallel arrays taken
								// from the same ban map; the room is cast to SFSRoom to reach its
								// ban ledger.
								ISFSObject bannedFromRoom = new SFSObject();

								bannedFromRoom.putStringArray("names", bannedUsers.keySet());
								bannedFromRoom.putLongArray("exp", bannedUsers.values());

								params.getSFSObject("monitored").putSFSObject("bannedUsers", bannedFromRoom);
							}
						}
						else
							params.getSFSObject("monitored").putNull("params");
					}

					// Monitored object is: User
					else if (params.getSFSObject("monitored").getString("type").equals(MONITORED_TYPE_USER))
					{
						// Looked up by name in the monitored zone; a user who has left gets a null
						// "params" entry.
						String userName = params.getSFSObject("monitored").getString("name");
						User monitoredUser = monitoredZone.getUserByName(userName);

						// User still exists
						if (monitoredUser != null)
						{
							// Null means the descriptor failed; the error response was already
							// sent.
							ISFSArray userParams = getUserParameters(monitoredUser, sender);
							if (userParams != null)
							{
								params.getSFSObject("monitored").putSFSArray("params", userParams);

								// Parameters/properties to exclude
								List<String> exclude = new ArrayList<String>();

								// Only show buddy properties if buddy system is active for this Zone
								if (!monitoredZone.getBuddyListManager().isActive())
								{
									// Buddy properties are hidden when the zone's buddy list
									// manager is inactive.
									exclude.add("buddyProperties");
								}

								if (exclude.size() > 0)
								{
									params.getSFSObject("monitored").putStringArray("exclude", exclude);
								}

								// Object with the connection stats of this user
								ISFSObject stats = new SFSObject();

								// Sessions without an outgoing queue report 0 percent usage
								// instead of failing.
								IPacketQueue queue = monitoredUser.getSession().getPacketOutQueue();
								// The TCP-suffixed and UDP-suffixed keys carry per-protocol
								// counters read from the user's session.
								stats.putFloat("packetTcp", (queue != null) ? queue.getPercentageUsed() : 0);
								stats.putLong("wBytesTcp", monitoredUser.getSession().getWrittenTcpBytes());
								stats.putLong("rBytesTcp", monitoredUser.getSession().getReadTcpBytes());
								stats.putLong("droppedTcp", monitoredUser.getSession().getTcpDroppedPackets());

								stats.putLong("wBytesUdp", monitoredUser.getSession().getWrittenUdpBytes());
								stats.putLong("rBytesUdp", monitoredUser.getSession().getReadUdpBytes());
								stats.putLong("droppedUdp", monitoredUser.getSession().getUdpDroppedPackets());

								// The unsuffixed keys repeat values: "packet" matches "packetTcp",
								// "dropped" is the TCP dropped count narrowed to int, and the byte
								// keys use the session's overall counters.
								stats.putFloat("packet", (queue != null ? queue.getPercentageUsed() : 0f));
								stats.putLong("wBytes", monitoredUser.getSession().getWrittenBytes());
								stats.putLong("rBytes", monitoredUser.getSession().getReadBytes());
								stats.putInt("dropped", (int) monitoredUser.getSession().getTcpDroppedPackets());

								// The npc flag is written both into stats and onto the monitored
								// object.
								stats.putBool("npc", monitoredUser.isNpc());
								params.getSFSObject("monitored").putSFSObject("stats", stats);
								params.getSFSObject("monitored").putBool("npc", monitoredUser.isNpc());


								// Include IP Address
								String ip = monitoredUser.getSession().getAddress();
								// Sessions that report "NO_IP" are shown with an npc label instead
								// of the raw marker.
								if(ip.equals("NO_IP")){
									ip = "--- [npc]";
								}
								
								// Put IP for the Admin panel
								params.getSFSObject("monitored").putString("ip", ip);
							}
						}
						else
							params.getSFSObject("monitored").putNull("params");
					}
				}
				else
					params.getSFSObject("monitored").putNull("params");

				//--------------------------------------------------

				outParams.putSFSObject("monitored", params.getSFSObject("monitored"));
			}


			// Add id
			outParams.putInt("id", params.getInt("id"));

			// Send response back
			sendResponse(RESP_DATA, outParams, sender);
		}


		//==================================================================
		// Reload zone extension
		//==================================================================

		else if (cmd.equals(REQ_RELOAD_ZONE_EXT))
		{
			// Reload commands send no response, whether they succeed or the zone is unknown.
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				// Reloads whatever extension the zone holds through the server's extension
				// manager.
				sfs.getExtensionManager().reloadExtension(zone.getExtension());
			}
		}


		//==================================================================
		// Reload bad words filter
		//==================================================================

		else if (cmd.equals(REQ_RELOAD_WORDS))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				// Rereads the zone word filter's expression list.
				zone.getWordFilter().loadExpressionList();
			}
		}


		//==================================================================
		// Update Zone settings from client
		//==================================================================

		else if (cmd.equals(REQ_SET_ZONE_SETTINGS))
		{
			// Unknown zones are ignored silently; a successful update also sends nothing.
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				// Settings arrive as an ISFSArray that the updater applies to the zone.
				ISFSArray settings = params.getSFSArray("settings");
				try
				{
					// Makes sure the zone carries a ZoneAdminHelper before the updater runs; it is
					// the same helper that getZoneParameters binds.
					setZoneHelper((SFSZone)zone);
					settingsUpdater.update(zone, settings);
				}
				catch (InvocationTargetException e)
				{
					// An InvocationTargetException wraps the real exception; an SFSException
					// inside it gets a structured reply naming the zone, type and target, so the
					// client can show it next to the right item.
					logger.warn("Unable to update Zone settings", e);

					// This is an SFS Exception which should be visualized properly by the front-end
					if (e.getTargetException() instanceof SFSException)
					{
						outParams.putString("message", e.getTargetException().getMessage());
						outParams.putString("zone", zoneName);

						outParams.putString("type", "zone");
						outParams.putString("name", zoneName);

						sendResponse(RESP_UPDATE_ERROR, outParams, sender);
					}

					// Other error type, just show message
					else
						sendUnexpectedError(e.getMessage(), sender);
				}
				catch (SettingUpdateException e)
				{
					// Other update failures are logged and reported with their own message.
					logger.warn("Unable to update Zone settings", e);
					sendUnexpectedError(e.getMessage(), sender);
				}
			}
		}

		//==================================================================
		// Update Room settings from client
		//==================================================================

		else if (cmd.equals(REQ_SET_ROOM_SETTINGS))
		{
			// Both the zone and the room must resolve by name, otherwise the request is ignored.
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String roomName = params.getString("room");
				Room room = zone.getRoomByName(roomName);

				if (room != null)
				{
					ISFSArray settings = params.getSFSArray("settings");
					try
					{
						// The room helper is attached before the update, matching the helper that
						// getRoomParameters binds.
						setRoomHelper((SFSRoom)room);
						settingsUpdater.update(room, settings);
					}
					catch (InvocationTargetException e)
					{
						// Same error handling as for zones, with type "room" and the room name in
						// the reply.
						logger.warn("Unable to update Room settings", e);

						// This is an SFS Exception which should be visualized properly by the front-end
						if (e.getTargetException() instanceof SFSException)
						{
							outParams.putString("message", e.getTargetException().getMessage());
							outParams.putString("zone", zoneName);

							outParams.putString("type", "room");
							outParams.putString("name", roomName);

							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}

						// Other error type, just show message
						else
							sendUnexpectedError(e.getMessage(), sender);
					}
					catch (SettingUpdateException e)
					{
						logger.warn("Unable to update Room settings", e);
						sendUnexpectedError(e.getMessage(), sender);
					}
				}
			}
		}

		//==================================================================
		// Update User settings from client
		//==================================================================

		else if (cmd.equals(REQ_SET_USER_SETTINGS))
		{
			// The user is resolved inside the named zone; an unknown zone or user is ignored.
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String userName = params.getString("user");
				User user = zone.getUserByName(userName);

				if (user != null)
				{
					ISFSArray settings = params.getSFSArray("settings");
					try
					{
						// The user helper is attached before the update; getUserParameters also
						// binds this helper and its buddy properties.
						setUserHelper((SFSUser)user);
						settingsUpdater.update(user, settings);
					}
					catch (InvocationTargetException e)
					{
						// Same error handling as for zones and rooms, with type "user" and the
						// user name.
						logger.warn("Unable to update user settings", e);

						// This is an SFS Exception which should be visualized properly by the front-end
						if (e.getTargetException() instanceof SFSException)
						{
							outParams.putString("message", e.getTargetException().getMessage());
							outParams.putString("zone", zoneName);

							outParams.putString("type", "user");
							outParams.putString("name", userName);

							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}

						// Other error type, just show message
						else
							sendUnexpectedError(e.getMessage(), sender);
					}
					catch (SettingUpdateException e)
					{
						logger.warn("Unable to update user settings", e);
						sendUnexpectedError(e.getMessage(), sender);
					}
				}
			}
		}

		//==================================================================
		// Disconnect a User
		//==================================================================

		else if (cmd.equals(REQ_DISCONNECT_USER))
		{
			// Disconnect through the server API; no reply is sent either way.
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String userName = params.getString("user");
				User user = zone.getUserByName(userName);

				if (user != null)
				{
					getApi().disconnectUser(user);
				}
			}
		}

		//==================================================================
		// Kill a User connection
		//==================================================================

		else if (cmd.equals(REQ_KILL_USER_CONNECTION))
		{
			// The same lookups as disconnect, but the connection is killed through the API's
			// killConnection call.
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String userName = params.getString("user");
				User user = zone.getUserByName(userName);

				if (user != null)
				{
					getApi().killConnection(user);
				}
			}
		}


		//==================================================================
		// Kick a User
		//==================================================================

		else if (cmd.equals(REQ_KICK_USER))
		{
			// The kick carries the admin as sender, plus the message and delay taken from the
			// request.
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String userName = params.getString("user");
				User user = zone.getUserByName(userName);

				if (user != null)
				{
					getApi().kickUser(user, sender, params.getString("msg"), params.getInt("delay"));
				}
			}
		}


		//==================================================================
		// Ban a User
		//==================================================================

		else if (cmd.equals(REQ_BAN_USER))
		{
			// The ban mode arrives as a string and is converted by BanMode.fromString; message,
			// reason, duration and delay are passed as received.
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String userName = params.getString("user");
				User user = zone.getUserByName(userName);

				if (user != null)
				{
					getApi().banUser(user, sender, params.getString("msg"), params.getString("rsn"), BanMode.fromString( params.getString("mode")), params.getInt("duration"), params.getInt("delay"));
				}
			}
		}


		//==================================================================
		// Retrieve Room settings descriptor to be shown by admin
		//==================================================================

		else if (cmd.equals(REQ_GET_ROOM_CONFIG))
		{
			// Builds the form for a new room: the cached descriptor is bound to a fresh
			// RoomSettings, so the values it shows are the defaults.
			try
			{
				// Lazy load under the same lock as the other descriptors, so concurrent first
				// requests read the file only once.
				synchronized (this)
				{
					// Load Room settings descriptor
					if (roomConfigDescriptor == null)
					{
						roomConfigDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_room.txt"), StandardCharsets.UTF_8));
					}
				}


				// Create empty Room settings to extract default values
				ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
				// Refreshed on each request, so the form lists the extensions that are currently
				// available.
				extensionsHelper.loadExtensionsData();

				IExpressionBinder roomBindingEngine = initRoomBindingEngine(newRoomSettings);
				// The binder returns a comma-separated list of JSON objects, which is wrapped in a
				// settings array: a result of {"a":1},{"b":2} becomes
				// {"settings":[{"a":1},{"b":2}]}.
				String configData = "{\"settings\":[" + roomBindingEngine.parse(roomConfigDescriptor) + "]}";
				ISFSObject settings = SFSObject.newFromJsonData(configData);

				sendResponse(RESP_ROOM_CONFIG, settings, sender);
			}

			// File read error
			catch (IOException e)
			{
				// A file error and a parse error both go back as roomConfigErr, with different
				// text.
				String error = "Unable to load Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'";
				sendRoomConfigError(error, sender);
			}

			// Parse error
			catch (ExpressionException e)
			{
				String error = "Unable to parse Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'";
				sendRoomConfigError(error, sender);
			}
		}


		//==================================================================
		// Create a Room
		//==================================================================

		else if (cmd.equals(REQ_CREATE_ROOM))
		{
			// This command reads the zone from "zName", unlike the "zone" key used by the other
			// commands.
			String zoneName = params.getString("zName");
			ISFSArray settings = params.getSFSArray("settings");

			// A fresh settings object is filled with the client values before the room exists, so
			// createRoom sees the final settings.
			ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
			try
			{
				// Populate settings
				settingsUpdater.update(newRoomSettings, settings);

				// Create Room
				Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
				// The zone is looked up inside the try, so any failure here falls to the catches
				// below.
				Room room = sfs.getZoneManager().createRoom(zone, newRoomSettings);

				// Notification is optional: a missing "notify" key means other clients are not
				// told about the new room.
				if (params.containsKey("notify") && params.getBool("notify"))
				{
					getApi().getResponseAPI().notifyRoomAdded(room);
				}

				// Success is reported with an empty object.
				sendResponse(RESP_ROOM_CREATED, outParams, sender);
			}

			// Setter invocation error: the setter's own exception tells the reason
			catch (InvocationTargetException e)
			{
				// Reflective setter failures report the setter's own exception message.
				sendRoomCreationError(e.getTargetException().getMessage(), sender);
			}

			// Setting update error
			catch (SettingUpdateException e)
			{
				sendRoomCreationError(e.getMessage(), sender);
			}

			// Room settings error
			catch (SFSException e)
			{
				sendRoomCreationError(e.getMessage(), sender);
			}

			// Variable parse error
			catch (NumberFormatException e)
			{
				// Number and JSON parse failures get a prefix that points at the room variable
				// definitions.
				sendRoomCreationError("Invalid Room Variable value. " + e.getMessage(), sender);
			}

			// JSON parse error
			catch (JSONException e)
			{
				sendRoomCreationError("Malformed Room Variable JSON definition. " + e.getMessage(), sender);
			}

			// Other unexpected error
			catch (Throwable t)
			{
				// The full stack trace goes only to the log; the sender gets a generic message.
				logger.warn("Unexpected error during Room creation", t);
				sendRoomCreationError("Unexpected error during Room creation; check server log for details", sender);
			}
		}

		//==================================================================
		// Remove a Room from a Zone
		//==================================================================

		else if (cmd.equals(REQ_REMOVE_ROOM))
		{
			String zoneName = params.getString("zone");
			String roomName = params.getString("room");

			// An unknown zone yields a null room, so the request is ignored.
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			Room room = zone != null ? zone.getRoomByName(roomName) : null;

			// Only empty rooms are removed; a room with users in it is left alone without any
			// reply.
			if (room != null && room.isEmpty())
			{
				getApi().removeRoom(room, true, true);
			}
		}

		//==================================================================
		// Admin Message from the Admin Message Panel
		//==================================================================

		else if (cmd.equals(REQ_ADMIN_MSG))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			// The message is trimmed, so a message of only whitespace is not sent.
			String message = params.getString("msg").trim();
			if (zone != null && !message.equals(""))
			{
				// Recipients are chosen in order of precedence: one named user, then all sessions
				// of a room, then the whole zone.
				Collection<ISession> usersList = null;

				// Send only to selected user
				if (params.containsKey("user"))
				{
					String userName = params.getString("user");
					// An unknown user leaves the list empty, which stops the send below.
					usersList = new ArrayList<ISession>();
					User targetUser = zone.getUserByName(userName);
					if (targetUser != null)
						usersList.add(targetUser.getSession());
				}

				// Send to all users in Room
				else if (params.containsKey("room"))
				{
					String roomName = params.getString("room");
					Room targetRoom = zone.getRoomByName(roomName);
					// An unknown room gives an empty list instead of null, so the size check below
					// stays valid.
					usersList = targetRoom != null ? targetRoom.getSessionList() : new ArrayList<ISession>();
				}

				// Send to all users in Zone
				else
					usersList = zone.getSessionList();



				// Send only if there is at least one recipient
				// E.g. the list is empty when using the Room name as a filter and no users are connected
				if (usersList.size() > 0)
				{
					// Sent with a null sender and no extra parameters to the collected sessions.
					getApi().sendAdminMessage(null, message, null, usersList);
				}
			}
		}

		//==================================================================
		// Ban from a Room
		//==================================================================

		else if (cmd.equals(REQ_BAN_USERS_FROM_ROOM))
		{
			// Names are resolved through the server-wide user manager, not the zone; names of
			// users no longer online are dropped by the nonNull filter.
			Collection<String> userNames = params.getStringArray("users");
			List<User> users = userNames.stream().map(sfs.getUserManager()::getUserByName).filter(Objects::nonNull).collect(Collectors.toList());

			String zoneName 	= params.getString("zone");
			String roomName 	= params.getString("room");
			Room room 			= sfs.getZoneManager().getZoneByName(zoneName).getRoomByName(roomName);

			// We should always find a valid Room
			if (room != null)
			{
				String message 		= params.getString("msg");
				int interval 			= params.getInt("int");
				// A "tu" of 0 means minutes; any other byte value means hours.
				TimeUnit timeUnit = (params.getByte("tu") == 0 ? TimeUnit.MINUTES : TimeUnit.HOURS);

				try
				{
					// Any exception from the ban call goes back to the sender as banError with its
					// message.
					getApi().banUsersFromRoom(users, sender, room, message, interval, timeUnit);
				}
				catch (Throwable t)
				{
					sendBanFromRoomError(t.getMessage(), sender);
				}
			}
		}

		//==================================================================
		// Remove a Ban from a Room
		//==================================================================

		else if (cmd.equals(REQ_REMOVE_ROOM_BANS))
		{
			String zoneName 	= params.getString("zone");
			String roomName 	= params.getString("room");
			// The room is cast to SFSRoom before the null check; a null reference passes the cast
			// unchanged.
			SFSRoom room 			= (SFSRoom)sfs.getZoneManager().getZoneByName(zoneName).getRoomByName(roomName);

			// We should always find a valid Room
			if (room != null)
			{
				Collection<String> userNames = params.getStringArray("users");
				// The names are copied into a new ArrayList before being passed, with no message.
				getApi().unbanUsersFromRoom(new ArrayList<String>(userNames), sender, room, null);
			}
		}

	}

	//--------------------------------------------------------------------------

	private ISFSArray getZonesData()
	{
		// Entries are compared by identity with the parent zone of this extension, which is
		// skipped; every other zone adds its name and user count.
		ISFSArray zonesData = new SFSArray();

		for (Zone zone : sfs.getZoneManager().getZoneList())
		{
			// Don't include the admin Zone
			if (zone == this.getParentExtension().getParentZone())
				continue;

			ISFSObject zoneObj = new SFSObject();
			zoneObj.putString("name", zone.getName());
			zoneObj.putInt("users", zone.getUserCount());

			zonesData.addSFSObject(zoneObj);
		}

		return zonesData;
	}

	/**
	 * Copies rooms in list order and stops at the limit; "users" is the room's total user count.
	 * With a limit of 500, a list of 3 rooms gives 3 entries.
	 */
	private ISFSArray getRoomsData(List<Room> roomsList, int limit)
	{
		ISFSArray roomsData = new SFSArray();
		int cnt = 0;

		for (Room room : roomsList)
		{
			if (cnt >= limit)
				break;

			ISFSObject roomObj = new SFSObject();
			roomObj.putString("name", room.getName());
			roomObj.putInt("users", room.getSize().getTotalUsers());

			roomsData.addSFSObject(roomObj);

			cnt++;
		}

		return roomsData;
	}

	/**
	 * Same capping loop as for rooms, but each entry holds only the user name.
	 */
	private ISFSArray getUsersData(Collection<User> usersList, int limit)
	{
		ISFSArray usersData = new SFSArray();
		int cnt = 0;

		for (User user : usersList)
		{
			if (cnt >= limit)
				break;

			ISFSObject userObj = new SFSObject();
			userObj.putString("name", user.getName());

			usersData.addSFSObject(userObj);

			cnt++;
		}

		return usersData;
	}

	//---------------------------------------------------------------------------------------

	private ISFSArray getZoneParameters(Zone zone, User recipient)
	{

		// Reads the zone descriptor once, binds it to the zone, its traffic meter, DB manager and
		// helper extension, and returns the parsed array, or null after sending an error to the
		// recipient.
		try
		{
			synchronized (this)
			{
				// Load Zone parameters descriptor
				if (zoneParamsDescriptor == null)
				{
					zoneParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_zone.txt"), StandardCharsets.UTF_8));
				}
			}

			// The helper is created if missing; its extension is bound below under the name
			// "extension".
			ZoneAdminHelper helper 			= setZoneHelper((SFSZone)zone);

			// Binding engine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();

			// The same four analyzers are registered in every binding engine in this class; a
			// descriptor can use only these.
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

			// The names the descriptor's expressions use to reach these objects.
			bindingEngine.addObjectInstance("zone", zone);
			bindingEngine.addObjectInstance("traffic", ((SFSZoneManager)sfs.getZoneManager()).getZoneTrafficMeter(zone.getName()));
			bindingEngine.addObjectInstance("dBManager", zone.getDBManager());
			bindingEngine.addObjectInstance("extension", helper.getExtension());

			// Execute binding
			String zoneParams = "[" + bindingEngine.parse(zoneParamsDescriptor) + "]";
			// The binder's comma-separated output is wrapped in brackets so it parses as one JSON
			// array.
			return SFSArray.newFromJsonData(zoneParams);
		}
		catch (IOException e)
		{
			// File errors are traced with their message; both failure kinds send the error to the
			// recipient and return null, which the caller treats as "no params".
			trace(ExtensionLogLevel.ERROR, "Unable to load Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
			return null;
		}
		catch (ExpressionException e)
		{
			logger.warn("Unable to parse Zone parameters descriptor", e);
			sendError(e.getMessage(), recipient);
			return null;
		}
	}

	/**
	 * Composes the room descriptor from a base part plus MMO and game parts chosen by the room's
	 * type, then binds it to the room, its size and its helper.
	 */
	private ISFSArray getRoomParameters(Room room, User recipient)
	{
		try
		{
			Boolean isMMORoom = room instanceof MMORoom;
			Boolean isGameRoom = room instanceof SFSGame;
			// All three files are loaded on the first call, even if the current room needs only
			// the base part.
			synchronized (this)
			{
				// Load basic Room parameter descriptor
				if (roomParamsDescriptor == null)
				{
					roomParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_room.txt"), StandardCharsets.UTF_8));
				}

				// Load MMORoom parameter descriptor
				if (mmoParamsDescriptor == null)
				{
					mmoParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_mmo.txt"), StandardCharsets.UTF_8));
				}

				// Load Game parameter descriptor
				if (gameParamsDescriptor == null)
				{
					gameParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_game.txt"), StandardCharsets.UTF_8));
				}
			}

			// Compose descriptor with base + optional condition parts
			String descriptor = roomParamsDescriptor;
			// Each part is a comma-separated list, so joining with commas stays valid inside the
			// brackets added later: an MMO game room gives base,mmo,game, and a plain room gives
			// base only.
			if (isMMORoom) descriptor += "," + mmoParamsDescriptor;
			if (isGameRoom) descriptor += "," + gameParamsDescriptor;

			// Attaches or reuses the room helper; its extension is bound under "extension".
			RoomAdminHelper helper 	= setRoomHelper((SFSRoom)room);

			// Binding engine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();

			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

			// The room and its size object are bound separately, so the descriptor can read user
			// limits directly.
			bindingEngine.addObjectInstance("room", room);
			bindingEngine.addObjectInstance("roomSize", room.getSize());
			bindingEngine.addObjectInstance("helper", helper);
			bindingEngine.addObjectInstance("extension", helper.getExtension());

			// Execute binding
			String roomParams = "[" + bindingEngine.parse(descriptor) + "]";
			return SFSArray.newFromJsonData(roomParams);
		}
		catch (IOException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Room parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
			return null;
		}
		catch (ExpressionException e)
		{
			logger.warn("Unable to parse Room parameters descriptor", e);
			sendError(e.getMessage(), recipient);
			return null;
		}
	}

	/**
	 * Same pattern for users: the cached descriptor is bound to the user, session, helper and
	 * buddy properties.
	 */
	private ISFSArray getUserParameters(User user, User recipient)
	{
		try
		{
			synchronized (this)
			{
				// Load User parameter descriptor
				if (userParamsDescriptor == null)
				{
					userParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_user.txt"), StandardCharsets.UTF_8));
				}
			}

			UserAdminHelper helper = setUserHelper((SFSUser)user);

			// Binding engine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();

			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

			bindingEngine.addObjectInstance("user", user);
			bindingEngine.addObjectInstance("session", user.getSession());
			bindingEngine.addObjectInstance("helper", helper);
			// Buddy properties come from the helper, so the helper must exist before this binding.
			bindingEngine.addObjectInstance("buddyProps", helper.getBuddyProperties());

			// Execute binding
			String userParams = "[" + bindingEngine.parse(userParamsDescriptor) + "]";
			return SFSArray.newFromJsonData(userParams);
		}
		catch (IOException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load User parameters descriptor; the following error was reported: '" + e.getMessage() + "'");
			sendError(e.getMessage(), recipient);
			return null;
		}
		catch (ExpressionException e)
		{
			logger.warn("Unable to parse User parameters descriptor", e);
			sendError(e.getMessage(), recipient);
			return null;
		}
	}

	//---------------------------------------------------------------------------------------

	private ZoneAdminHelper setZoneHelper(SFSZone zone)
	{
		// Init zone and set AdminHelper
		if (zone.getAdminHelper() == null)
			zone.setAdminHelper(new ZoneAdminHelper(zone));

		// The helper is created once and stored on the zone, so later requests and the updater
		// reuse the same instance.
		return (ZoneAdminHelper)zone.getAdminHelper();
	}

	/**
	 * Same lazy attach as for zones, storing the helper on the room.
	 */
	private RoomAdminHelper setRoomHelper(SFSRoom room)
	{
		// Init room and set AdminHelper
		if (room.getAdminHelper() == null)
			room.setAdminHelper(new RoomAdminHelper(room));

		return (RoomAdminHelper)room.getAdminHelper();
	}

	/**
	 * Same lazy attach, storing the helper on the user.
	 */
	private UserAdminHelper setUserHelper(SFSUser user)
	{
		if (user.getAdminHelper() == null)
			user.setAdminHelper(new UserAdminHelper(user));

		return (UserAdminHelper)user.getAdminHelper();
	}

	//---------------------------------------------------------------------------------------

	private void sendError(String message, User recipient)
	{
		// Send error to client
		SFSObject params = new SFSObject();
		// Sent as unexpError with the text under "error"; the descriptor loaders use it for both
		// failure kinds.
		params.putString("error", message);
		sendResponse(RESP_UNEXPECTED_ERROR, params, recipient);
	}

	/**
	 * Builds the engine for the new-room form; the default RoomSettings and its sub-objects
	 * (filter, permissions, extension, MMO settings) provide the values, and the extensions helper
	 * supplies the available extensions.
	 */
	private IExpressionBinder initRoomBindingEngine(ZoneSettings.RoomSettings roomSetting)
	{
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();

		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

		bindingEngine.addObjectInstance("roomSettings", roomSetting);
		bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
		bindingEngine.addObjectInstance("permissions", roomSetting.permissions);
		bindingEngine.addObjectInstance("extension", roomSetting.extension);
		bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
		bindingEngine.addObjectInstance("mmoSettings", roomSetting.mmoSettings);

		return bindingEngine;
	}


	/**
	 * The same text is traced and sent, so the log and the client show the same message.
	 */
	private void sendRoomConfigError(String message, User recipient)
	{
		trace(ExtensionLogLevel.ERROR, message);

		SFSObject params = new SFSObject();
		params.putString("error", message);
		sendResponse(RESP_ROOM_CONFIG_ERROR, params, recipient);
	}

	/**
	 * The log gets a full sentence, while the client receives only the raw message under "error".
	 */
	private void sendRoomCreationError(String message, User recipient)
	{
		String error = "Unable to create Room; the following error was reported: '" + message + "'";
		trace(ExtensionLogLevel.ERROR, error);

		SFSObject params = new SFSObject();
		params.putString("error", message);
		sendResponse(RESP_ROOM_CREATION_ERROR, params, recipient);
	}

	/**
	 * The ban error is traced as is and returned as banError.
	 */
	private void sendBanFromRoomError(String message, User recipient)
	{
		trace(ExtensionLogLevel.ERROR, message);
		SFSObject params = new SFSObject();
		params.putString("error", message);
		sendResponse(RESP_BAN_FROM_ROOM_ERROR, params, recipient);
	}

}
