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

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin request handler for the ZoneMonitor module. The request id selects the command, and
 * unknown commands get no response. One instance serves all admins, so the descriptor fields are
 * cached per instance and their lazy load is guarded by synchronized(this).
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ZoneMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String MODULE_ID = "ZoneMonitor";
	public static final String COMMANDS_PREFIX = "zoneMonitor";
	
	// Requests
	private final String REQ_GET_DATA = "getData";
	private final String REQ_SET_ZONE_SETTINGS = "setZoneSettings";
	private final String REQ_SET_ROOM_SETTINGS = "setRoomSettings";
	private final String REQ_SET_USER_SETTINGS = "setUserSettings";
	private final String REQ_RELOAD_ZONE_EXT = "reloadZoneExt";
	private final String REQ_RELOAD_WORDS = "reloadWords";

	private final String REQ_DISCONNECT_USER = "disconnUser";
	private final String REQ_KILL_USER_CONNECTION = "killUserConn";
	private final String REQ_KICK_USER = "kickUser";
	private final String REQ_BAN_USER = "banUser";

	private final String REQ_GET_ROOM_CONFIG = "getRoomConfig";
	private final String REQ_CREATE_ROOM = "createRoom";
	private final String REQ_REMOVE_ROOM = "removeRoom";

	private final String REQ_ADMIN_MSG = "adminMsg";
	
	// Responses
	private final String RESP_DATA = "data";
	private final String RESP_UNEXPECTED_ERROR = "unexpError";
	private final String RESP_UPDATE_ERROR = "updateError";
	private final String RESP_ROOM_CONFIG = "roomConfig";
	private final String RESP_ROOM_CONFIG_ERROR = "roomConfigErr";
	private final String RESP_ROOM_CREATED = "roomCreated";
	private final String RESP_ROOM_CREATION_ERROR = "roomError";
	
	/**
	 * Caps how many room or user entries go into one data response. When a list is longer, the
	 * real size is sent separately so the panel can say the list was cut.
	 */
	public final int LIST_SIZE_LIMIT = 500; // Max size of data response
	
	private final String MONITORED_TYPE_ZONE = "zone";
	private final String MONITORED_TYPE_ROOM = "room";
	private final String MONITORED_TYPE_USER = "user";
	
	/**
	 * Relative path, so it resolves against the process working directory. The server must be
	 * started from its root folder for the descriptors to be found.
	 */
	private final String DESCRIPTORS_FOLDER = "config/admin/descriptors/";
	
	private Logger logger;
	
	private ExtensionsHelper extensionsHelper;
	private SettingsUpdater settingsUpdater;
	
	private String zoneParamsDescriptor;
	private String roomParamsDescriptor;
	private String mmoParamsDescriptor;
	private String gameParamsDescriptor;
	private String userParamsDescriptor;

	private String roomConfigDescriptor;

	public ZoneMonitorModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);

		logger = LoggerFactory.getLogger(getClass());
		extensionsHelper = new ExtensionsHelper();
		settingsUpdater = new SettingsUpdater();
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// Every branch below matches this id exactly. An id that matches none of them is silently
		// ignored.
		String cmd = params.getString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();

		trace( ExtensionLogLevel.DEBUG, "Request received >> " + cmd );

		if (cmd.equals(REQ_GET_DATA))
		{
			if (params.getBool("zones"))
			{
				outParams.putSFSArray("zones", getZonesData());
			}

			// Rooms and users are both scoped to one zone. If that zone is missing, only "rooms"
			// is nulled below, even when only users were asked for.
			if (params.getBool("rooms") || params.getBool("users"))
			{
				String zoneName = params.getString("zone");
				Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

				if (zone != null)
				{
					String group = params.getString("group");

					if (params.getBool("rooms"))
					{
						outParams.putStringArray("groups", zone.getGroups());

						// Get rooms
						List<Room> roomsList = !group.equals("") ? zone.getRoomListFromGroup(group) : zone.getRoomList();

						// Apply room filter
						if (params.containsKey("rFilter"))
						{
							// The filter runs on the full list before truncation, so rSize below
							// counts the filtered rooms, not all rooms in the zone or group.
							roomsList = getApi()
									.findRooms(roomsList, MatchExpression.fromSFSArray(params.getSFSArray("rFilter")), 0);
						}

						// Put data in output array
						outParams.putSFSArray("rooms", getRoomsData(roomsList, LIST_SIZE_LIMIT));

						// Add sizes
						if (roomsList.size() > LIST_SIZE_LIMIT)
						{
							// Sent only when the list was cut. For example, 750 matching rooms
							// give 500 entries, rSize 750 and rLimit 500. With 500 or fewer, both
							// keys are absent.
							outParams.putInt("rSize", roomsList.size());
							outParams.putInt("rLimit", LIST_SIZE_LIMIT);
						}
					}

					if (params.getBool("users"))
					{
						// Check to filter by Room or Group
						String roomName = params.containsKey("room") ? params.getString("room") : null;
						Collection<User> usersList = null;

						// Retrieve user list
						if (roomName != null)
						{
							Room room = zone.getRoomByName(roomName);

							if (room != null)
							{
								usersList = room.getUserList();
							}
						}
						else
						{
							// An empty group string means the whole zone. A non-empty one narrows
							// the list to that group.
							usersList = !group.equals("") ? zone.getUsersInGroup(group) : zone.getUserList();
						}

						// Put data in output array
						if (usersList != null)
						{
							// Apply user filter
							if (params.containsKey("uFilter"))
							{
								usersList = getApi().findUsers(usersList, MatchExpression.fromSFSArray(params.getSFSArray("uFilter")), 0);
							}

							outParams.putSFSArray("users", getUsersData(usersList, LIST_SIZE_LIMIT));

							// Add sizes
							if (usersList.size() > LIST_SIZE_LIMIT)
							{
								outParams.putInt("uSize", usersList.size());
								outParams.putInt("uLimit", LIST_SIZE_LIMIT);
							}
						}
						else
						{
							// A null list means the named room was not found. This keeps it apart
							// from an existing room with no users, which sends an empty array.
							outParams.putNull("users");
						}
					}
				}
				else
				{
					outParams.putNull("rooms");
				}
			}

			// Send monitored Zone, Room or User parameters
			if (params.containsKey("monitored"))
			{
				// The client's "monitored" object is filled in place and echoed back whole below.
				// Keys the client sent, such as type and name, come back unchanged.
				String zoneName = params.getSFSObject("monitored").getString("zone");
				Zone monitoredZone = sfs.getZoneManager().getZoneByName(zoneName);

				if (monitoredZone != null)
				{
					// Is this the Zone being monitored?
					if (params.getSFSObject("monitored").getString("type").equals(MONITORED_TYPE_ZONE))
					{
						ISFSArray zoneParams = getZoneParameters(monitoredZone, sender);

						if (zoneParams != null)
						{
							// If getZoneParameters failed, it has already sent an error response.
							// In that case "params" is left absent here, not set to null.
							params.getSFSObject("monitored").putSFSArray("params", zoneParams);

							// Exclusions
							List<String> exclude = new ArrayList<String>();

							// Zone Extension exclusion
							if (monitoredZone.getExtension() == null)
							{
								// Exclusion names tell the panel which descriptor sections to
								// hide, because the entity lacks that feature.
								exclude.add("zoneExtension");
							}

							// Add exclusion list
							if (exclude.size() > 0)
							{
								params.getSFSObject("monitored").putStringArray("exclude", exclude);
							}

							// Add traffic information to User Count parameter
							ISFSObject traffic = new SFSObject();
							// The current count is always sent. The history, sampling rate and
							// last update timestamp are added only when the "uc" flag asks for
							// them.
							traffic.putInt("current", monitoredZone.getUserCount());

							// Should we include the traffic history?
							if (params.getSFSObject("monitored").getBool("uc"))
							{
								// The traffic meter accessor is on the concrete zone manager,
								// hence the cast.
								ITrafficMeter tm = ((SFSZoneManager) sfs.getZoneManager()).getZoneTrafficMeter(zoneName);
								traffic.putIntArray("history", tm.getDataPoints());
								traffic.putInt("rate", tm.getSamplingRateMinutes());
								traffic.putLong("ts", tm.getLastUpdateMillis());
							}

							params.getSFSObject("monitored").putSFSObject("traffic", traffic);
						}
					}

					// Is this a Room?
					else if (params.getSFSObject("monitored").getString("type").equals(MONITORED_TYPE_ROOM))
					{
						String roomName = params.getSFSObject("monitored").getString("name");
						Room monitoredRoom = monitoredZone.getRoomByName(roomName);

						if (monitoredRoom != null)
						{
							ISFSArray roomParams = getRoomParameters(monitoredRoom, sender);

							if (roomParams != null)
							{
								params.getSFSObject("monitored").putSFSArray("params", roomParams);

								// Exclusions
								List<String> exclude = new ArrayList<String>();

								// Room Extension exclusion
								if (monitoredRoom.getExtension() == null)
								{
									exclude.add("roomExtension");
								}

								// Game settings exclusion
								if (!(monitoredRoom instanceof SFSGame))
								{
									exclude.add("gameSettings");
								}

								// MMO settings exclusion
								if (!(monitoredRoom instanceof MMORoom))
								{
									exclude.add("mMOSettings");
								}

								// Add exclusion list
								if (exclude.size() > 0)
								{
									params.getSFSObject("monitored").putStringArray("exclude", exclude);
								}
							}
						}
						else
						{
							// Null params means the room no longer exists. A descriptor failure
							// instead leaves params absent, after an error was sent.
							params.getSFSObject("monitored").putNull("params");
						}
					}

					// Is this a User?
					else if (params.getSFSObject("monitored").getString("type").equals(MONITORED_TYPE_USER))
					{
						String userName = params.getSFSObject("monitored").getString("name");
						User monitoredUser = monitoredZone.getUserByName(userName);

						if (monitoredUser != null)
						{
							ISFSArray userParams = getUserParameters(monitoredUser, sender);

							if (userParams != null)
							{
								params.getSFSObject("monitored").putSFSArray("params", userParams);

								// Exclusions
								List<String> exclude = new ArrayList<String>();

								// Buddy properties exclusion
								if (!monitoredZone.getBuddyListManager().isActive())
								{
									exclude.add("buddyProperties");
								}

								// Add exclusion list
								if (exclude.size() > 0)
								{
									params.getSFSObject("monitored").putStringArray("exclude", exclude);
								}

								// Add extra data
								ISFSObject stats = new SFSObject();

								// A session may have no outgoing packet queue. Usage is then
								// reported as 0.
								IPacketQueue queue = monitoredUser.getSession().getPacketOutQueue();
								stats.putFloat("packet", (queue != null ? queue.getPercentageUsed() : 0f));
								stats.putLong("wBytes", monitoredUser.getSession().getWrittenBytes());
								stats.putLong("rBytes", monitoredUser.getSession().getReadBytes());
								// Narrowed to int, so counts above Integer.MAX_VALUE wrap.
								stats.putInt("dropped", (int) monitoredUser.getSession().getTcpDroppedPackets());
								stats.putBool("npc", monitoredUser.isNpc());

								params.getSFSObject("monitored").putSFSObject("stats", stats);
								params.getSFSObject("monitored").putBool("npc", monitoredUser.isNpc());

								// Add IP address
								String ip = monitoredUser.getSession().getAddress();
								// Sessions without a network address report "NO_IP". The panel
								// shows an npc label instead.
								if (ip.equals("NO_IP"))
								{
									ip = "--- [npc]";
								}

								params.getSFSObject("monitored").putString("ip", ip);
							}
						}
						else
						{
							params.getSFSObject("monitored").putNull("params");
						}
					}
				}
				else
				{
					params.getSFSObject("monitored").putNull("params");
				}

				// This runs for every outcome above, so the panel always gets its monitored object
				// back, with params, null params, or no params.
				outParams.putSFSObject("monitored", params.getSFSObject("monitored"));
			}

			// Send Id to the client
			outParams.putInt("id", params.getInt("id"));

			// Send response
			sendResponse(RESP_DATA, outParams, sender);
		}
		else if (cmd.equals(REQ_RELOAD_ZONE_EXT))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				// There is no check that the zone has an extension. The panel hides this action
				// through the "zoneExtension" exclusion.
				sfs.getExtensionManager().reloadExtension(zone.getExtension());
			}
		}
		else if (cmd.equals(REQ_RELOAD_WORDS))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				zone.getWordFilter().loadExpressionList();
			}
		}
		else if (cmd.equals(REQ_SET_ZONE_SETTINGS))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				ISFSArray settings = params.getSFSArray("settings");

				// The helper must be attached before updating, because the updater reads proxy
				// values through it. It is created once per zone and reused afterwards.
				try
				{
					// Init ZoneAdminHelper to read proxy values
					setZoneHelper((SFSZone) zone);

					// Update Zone settings
					settingsUpdater.update(zone, settings);
				}
				catch (InvocationTargetException e)
				{
					logger.warn("Unable to update Zone settings", e);

					// Forward as error message to Panel
					if (e.getTargetException() instanceof SFSException)
					{
						outParams.putString("message", e.getTargetException().getMessage());
						outParams.putString("zone", zoneName);
						outParams.putString("type", "zone");
						outParams.putString("name", zoneName);

						sendResponse(RESP_UPDATE_ERROR, outParams, sender);
					}

					// Unexpected error
					else
					{
						sendUnexpectedError(e.getMessage(), sender);
					}
				}
				catch (SettingUpdateException e)
				{
					logger.warn("Unable to update Zone settings", e);

					sendUnexpectedError(e.getMessage(), sender);
				}
			}
		}
		else if (cmd.equals(REQ_SET_ROOM_SETTINGS))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String roomName = params.getString("room");
				Room room = zone.getRoomByName(roomName);

				if (room != null)
				{
					ISFSArray settings = params.getSFSArray("settings");

					// The room helper is attached before the update for the same reason as for
					// zones.
					try
					{
						// Init RoomAdminHelper to read proxy values
						setRoomHelper((SFSRoom) room);

						// Update Room settings
						settingsUpdater.update(room, settings);
					}
					catch (InvocationTargetException e)
					{
						logger.warn("Unable to update Room settings", e);

						// Forward as error message to Panel
						if (e.getTargetException() instanceof SFSException)
						{
							outParams.putString("message", e.getTargetException().getMessage());
							outParams.putString("zone", zoneName);
							outParams.putString("type", "room");
							outParams.putString("name", roomName);

							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}

						// Unexpected error
						else
						{
							sendUnexpectedError(e.getMessage(), sender);
						}
					}
					catch (SettingUpdateException e)
					{
						logger.warn("Unable to update Room settings", e);

						sendUnexpectedError(e.getMessage(), sender);
					}
				}
			}
		}
		else if (cmd.equals(REQ_SET_USER_SETTINGS))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String userName = params.getString("user");
				User user = zone.getUserByName(userName);

				if (user != null)
				{
					ISFSArray settings = params.getSFSArray("settings");
					// The user helper is attached before the update for the same reason as for
					// zones.
					try
					{
						// Init UserAdminHelper to read proxy values
						setUserHelper((SFSUser) user);

						// Update User settings
						settingsUpdater.update(user, settings);
					}
					catch (InvocationTargetException e)
					{
						logger.warn("Unable to update user settings", e);

						// Forward as error message to Panel
						if (e.getTargetException() instanceof SFSException)
						{
							outParams.putString("message", e.getTargetException().getMessage());
							outParams.putString("zone", zoneName);
							outParams.putString("type", "user");
							outParams.putString("name", userName);

							sendResponse(RESP_UPDATE_ERROR, outParams, sender);
						}

						// Unexpected error
						else
						{
							sendUnexpectedError(e.getMessage(), sender);
						}
					}
					catch (SettingUpdateException e)
					{
						logger.warn("Unable to update user settings", e);

						sendUnexpectedError(e.getMessage(), sender);
					}
				}
			}
		}
		else if (cmd.equals(REQ_DISCONNECT_USER))
		{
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
		else if (cmd.equals(REQ_KILL_USER_CONNECTION))
		{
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
		else if (cmd.equals(REQ_KICK_USER))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String userName = params.getString("user");
				User user = zone.getUserByName(userName);

				if (user != null)
				{
					// The sender is passed as the moderator. The message and delay come straight
					// from the panel request.
					getApi().kickUser(user, sender, params.getString("msg"), params.getInt("delay"));
				}
			}
		}
		else if (cmd.equals(REQ_BAN_USER))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);

			if (zone != null)
			{
				String userName = params.getString("user");
				User user = zone.getUserByName(userName);

				if (user != null)
				{
					// The mode string is mapped to a BanMode. Message, reason, duration and delay
					// come straight from the panel request.
					getApi().banUser(user, sender, params.getString("msg"), params.getString("rsn"), BanMode.fromString(params.getString("mode")),
							params.getInt("duration"), params.getInt("delay"));
				}
			}
		}
		else if (cmd.equals(REQ_GET_ROOM_CONFIG))
		{
			try
			{
				// The descriptor is read from disk only once. A failed read leaves the field null,
				// so the next request tries again.
				synchronized (this)
				{
					if (roomConfigDescriptor == null)
					{
						roomConfigDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_room.txt"), StandardCharsets.UTF_8));
					}
				}

				// A fresh RoomSettings with an empty name supplies the default values shown in the
				// creation form.
				ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");

				// Initialize ExtensionsHelper
				extensionsHelper.loadExtensionsData();

				// Init ExpressionBindingEngine
				IExpressionBinder roomBindingEngine = initRoomBindingEngine(newRoomSettings);

				// Get settings data from descriptor
				String configData = "{\"settings\":[" + roomBindingEngine.parse(roomConfigDescriptor) + "]}";
				// The descriptor yields comma-separated JSON objects. Wrapping them as
				// {"settings":[...]} turns them into one parseable object.
				ISFSObject settings = SFSObject.newFromJsonData(configData);

				// Send Room Configuration data to client
				sendResponse(RESP_ROOM_CONFIG, settings, sender);
			}
			catch (IOException e)
			{
				String error = "Unable to load Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'";

				// Log error and send it to the Panel
				sendRoomConfigError(error, sender);
			}
			catch (ExpressionException e)
			{
				String error = "Unable to parse Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'";

				// Log error and send it to the Panel
				sendRoomConfigError(error, sender);
			}
		}
		else if (cmd.equals(REQ_CREATE_ROOM))
		{
			String zoneName = params.getString("zName");
			ISFSArray settings = params.getSFSArray("settings");
			// Settings go onto a detached RoomSettings first, so a bad value such as a Room
			// Variable fails before any room exists.
			ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");

			try
			{
				// Try to apply the new settings to a RoomSetting instance
				// The typical errors that can occur here are mostly related to the Room Variables
				settingsUpdater.update(newRoomSettings, settings);

				// Create the Room
				Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
				// The zone is looked up only after the settings were applied. The lookup result is
				// passed on without a null check.
				Room room = sfs.getZoneManager().createRoom(zone, newRoomSettings);

				// Do we need to broadcast the new Room to all non-subscribed sessions in the Zone?
				if (params.containsKey("notify") && params.getBool("notify"))
				{
					// Broadcast only when "notify" is present and true. A missing key means no
					// notification.
					getApi().getResponseAPI().notifyRoomAdded(room);
				}

				// Send confirmation to client
				sendResponse(RESP_ROOM_CREATED, outParams, sender);
			}
			catch (InvocationTargetException e)
			{
				sendRoomCreationError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				sendRoomCreationError(e.getMessage(), sender);
			}
			catch (SFSException e)
			{
				sendRoomCreationError(e.getMessage(), sender);
			}
			catch (NumberFormatException e)
			{
				sendRoomCreationError("Invalid Room Variable value. " + e.getMessage(), sender);
			}
			catch (JSONException e)
			{
				sendRoomCreationError("Malformed Room Variable JSON definition. " + e.getMessage(), sender);
			}

			// Unexpected error
			catch (Throwable t)
			{
				// The catch-all keeps any failure from escaping the handler. The full trace goes
				// to the log, while the panel gets only a generic message.
				logger.warn("Unexpected error during Room creation",
						t);
				sendRoomCreationError("Unexpected error during Room creation; check server log for details", sender);
			}
		}
		else if (cmd.equals(REQ_REMOVE_ROOM))
		{
			String zoneName = params.getString("zone");
			String roomName = params.getString("room");

			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			// A missing zone or room makes this a silent no-op.
			Room room = zone != null ? zone.getRoomByName(roomName) : null;

			// Remove room only if it's empty
			if (room != null && room.isEmpty())
			{
				getApi().removeRoom(room, true, true);
			}
		}
		else if (cmd.equals(REQ_ADMIN_MSG))
		{
			String zoneName = params.getString("zone");
			Zone zone = sfs.getZoneManager().getZoneByName(zoneName);
			// The message is trimmed, so a blank one is dropped and nothing is sent.
			String message = params.getString("msg").trim();

			if (zone != null && !message.equals(""))
			{
				Collection<ISession> usersList;

				// Check if a User is targeted
				if (params.containsKey("user"))
				{
					String userName = params.getString("user");

					// A missing target user leaves the list empty, so no message is sent.
					usersList = new ArrayList<>();
					User targetUser = zone.getUserByName(userName);
					if (targetUser != null)
					{
						usersList.add(targetUser.getSession());
					}
				}

				// Check if a Room is targeted
				else if (params.containsKey("room"))
				{
					String roomName = params.getString("room");
					Room targetRoom = zone.getRoomByName(roomName);
					// A missing room gives an empty list, not a zone-wide broadcast.
					usersList = targetRoom != null ? targetRoom.getSessionList() : new ArrayList<ISession>();
				}

				// Broadcast to the entire Zone
				else
				{
					usersList = zone.getSessionList();
				}

				// Send message
				if (usersList.size() > 0)
				{
					// The list is non-empty here. The sender argument is null, so the message
					// carries no originating user.
					getApi().sendAdminMessage(null, message, null, usersList);
				}
			}
		}
	}

	private ISFSArray getZonesData()
	{
		ISFSArray zonesData = new SFSArray();
		// The zone that hosts this admin extension is left out of the list shown to the panel.
		Zone currentZone = getParentExtension().getParentZone();

		for (Zone zone : sfs.getZoneManager().getZoneList())
		{
			// Skip the Zone this extension belongs to
			if (zone == currentZone)
			{
				continue;
			}

			ISFSObject zoneObj = new SFSObject();
			zoneObj.putString("name", zone.getName());
			zoneObj.putInt("users", zone.getUserCount());

			zonesData.addSFSObject(zoneObj);
		}

		return zonesData;
	}

	private ISFSArray getRoomsData(List<Room> roomsList, int limit)
	{
		ISFSArray roomsData = new SFSArray();
		int cnt = 0;

		for (Room room : roomsList)
		{
			// We limit the amount of data being sent
			if (cnt >= limit)
			{
				break;
			}

			ISFSObject roomObj = new SFSObject();
			roomObj.putString("name", room.getName());
			roomObj.putInt("users", room.getSize().getTotalUsers()); // include spectators as well

			roomsData.addSFSObject(roomObj);
			cnt++;
		}

		return roomsData;
	}

	private ISFSArray getUsersData(Collection<User> usersList, int limit)
	{
		ISFSArray usersData = new SFSArray();
		int cnt = 0;

		for (User user : usersList)
		{
			// We limit the amount of data being sent
			if (cnt >= limit)
			{
				break;
			}

			ISFSObject userObj = new SFSObject();
			userObj.putString("name", user.getName());

			usersData.addSFSObject(userObj);
			cnt++;
		}

		return usersData;
	}

	/**
	 * Builds the runtime parameter list for a zone by binding live objects into the zone
	 * descriptor. Returns null after sending an error to the recipient if the descriptor cannot be
	 * read or parsed.
	 */
	private ISFSArray getZoneParameters(Zone zone, User recipient)
	{
		try
		{
			synchronized (this)
			{
				if (zoneParamsDescriptor == null)
				{
					zoneParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_zone.txt"), StandardCharsets.UTF_8));
				}
			}

			// Init helper to read proxy values
			ZoneAdminHelper helper = setZoneHelper((SFSZone) zone);

			// Init ExpressionBindingEngine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			// Descriptor expressions refer to these analyzers and to the object instances below by
			// name. The keys must match the names used in the descriptor files.
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

			bindingEngine.addObjectInstance("zone", zone);
			// The traffic meter is fetched by zone name from the concrete zone manager.
			bindingEngine.addObjectInstance("traffic", ((SFSZoneManager) sfs.getZoneManager()).getZoneTrafficMeter(zone.getName()));
			bindingEngine.addObjectInstance("dBManager", zone.getDBManager());
			bindingEngine.addObjectInstance("extension", helper.getExtension());

			// Get parameters data from descriptor
			String zoneParams = "[" + bindingEngine.parse(zoneParamsDescriptor) + "]";

			// Load params into a new ISFSArray
			return SFSArray.newFromJsonData(zoneParams);
		}
		catch (IOException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Zone parameters descriptor; the following error was reported: '" + e.getMessage() + "'");

			// Send simple message to the Panel
			sendError(e.getMessage(), recipient);
		}
		catch (ExpressionException e)
		{
			logger.warn("Unable to parse Zone parameters descriptor", e);

			// Send simple message to the Panel
			sendError(e.getMessage(), recipient);
		}

		return null;
	}

	/**
	 * Builds the room parameter list from the base room descriptor. The MMO and game sections are
	 * added when the room is of that type. Returns null after sending an error on read or parse
	 * failure.
	 */
	private ISFSArray getRoomParameters(Room room, User recipient)
	{
		try
		{
			// Does Room implement additional properties
			Boolean isMMORoom = room instanceof MMORoom;
			Boolean isGameRoom = room instanceof SFSGame;

			// All three descriptors are loaded together, even for a plain room. One missing file
			// therefore fails parameter loading for every room.
			synchronized (this)
			{
				if (roomParamsDescriptor == null)
				{
					roomParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_room.txt"), StandardCharsets.UTF_8));
				}

				if (mmoParamsDescriptor == null)
				{
					mmoParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_mmo.txt"), StandardCharsets.UTF_8));
				}

				if (gameParamsDescriptor == null)
				{
					gameParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_game.txt"), StandardCharsets.UTF_8));
				}
			}

			// Set descriptor
			String descriptor = roomParamsDescriptor;
			// The sections are joined with commas inside one JSON array. For example, a game room
			// parses as [room , game], and an MMO game room as [room , mmo , game].
			if (isMMORoom)
				descriptor += "," + mmoParamsDescriptor;
			if (isGameRoom)
				descriptor += "," + gameParamsDescriptor;

			// Init helper to read proxy values
			RoomAdminHelper helper = setRoomHelper((SFSRoom) room);

			// Init ExpressionBindingEngine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

			bindingEngine.addObjectInstance("room", room);
			bindingEngine.addObjectInstance("roomSize", room.getSize());
			bindingEngine.addObjectInstance("helper", helper);
			bindingEngine.addObjectInstance("extension", helper.getExtension());

			// Get parameters data from descriptor
			String roomParams = "[" + bindingEngine.parse(descriptor) + "]";

			// Load params into a new ISFSArray
			return SFSArray.newFromJsonData(roomParams);
		}
		catch (IOException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load Room parameters descriptor; the following error was reported: '" + e.getMessage() + "'");

			// Send simple message to the Panel
			sendError(e.getMessage(), recipient);
		}
		catch (ExpressionException e)
		{
			logger.warn("Unable to parse Room parameters descriptor", e);

			// Send simple message to the Panel
			sendError(e.getMessage(), recipient);
		}

		return null;
	}

	/**
	 * Builds the user parameter list from the user descriptor. Returns null after sending an error
	 * on read or parse failure.
	 */
	private ISFSArray getUserParameters(User user, User recipient)
	{
		try
		{
			synchronized (this)
			{
				if (userParamsDescriptor == null)
				{
					userParamsDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "runtime_user.txt"), StandardCharsets.UTF_8));
				}
			}

			// Init helper to read proxy values
			UserAdminHelper helper = setUserHelper((SFSUser) user);

			// Init ExpressionBindingEngine
			IExpressionBinder bindingEngine = new ExpressionBindingEngine();
			bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
			bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

			bindingEngine.addObjectInstance("user", user);
			bindingEngine.addObjectInstance("session", user.getSession());
			bindingEngine.addObjectInstance("helper", helper);
			// Buddy properties come from the helper. The panel hides them through the
			// "buddyProperties" exclusion when the buddy list is inactive.
			bindingEngine.addObjectInstance("buddyProps", helper.getBuddyProperties());

			// Get parameters data from descriptor
			String userParams = "[" + bindingEngine.parse(userParamsDescriptor) + "]";

			// Load params into a new ISFSArray
			return SFSArray.newFromJsonData(userParams);
		}
		catch (IOException e)
		{
			trace(ExtensionLogLevel.ERROR, "Unable to load User parameters descriptor; the following error was reported: '" + e.getMessage() + "'");

			// Send simple message to the Panel
			sendError(e.getMessage(), recipient);
		}
		catch (ExpressionException e)
		{
			logger.warn("Unable to parse User parameters descriptor", e);

			// Send simple message to the Panel
			sendError(e.getMessage(), recipient);
		}

		return null;
	}

	/**
	 * Attaches a ZoneAdminHelper on first use and returns the existing one afterwards. The cast
	 * assumes any helper already on the zone is of this type.
	 */
	private ZoneAdminHelper setZoneHelper(SFSZone zone)
	{
		if (zone.getAdminHelper() == null)
		{
			zone.setAdminHelper(new ZoneAdminHelper(zone));
		}

		return (ZoneAdminHelper) zone.getAdminHelper();
	}

	/**
	 * Same lazy attach-and-reuse rule as setZoneHelper, for rooms.
	 */
	private RoomAdminHelper setRoomHelper(SFSRoom room)
	{
		if (room.getAdminHelper() == null)
		{
			room.setAdminHelper(new RoomAdminHelper(room));
		}

		return (RoomAdminHelper) room.getAdminHelper();
	}

	/**
	 * Same lazy attach-and-reuse rule as setZoneHelper, for users.
	 */
	private UserAdminHelper setUserHelper(SFSUser user)
	{
		if (user.getAdminHelper() == null)
		{
			user.setAdminHelper(new UserAdminHelper(user));
		}

		return (UserAdminHelper) user.getAdminHelper();
	}

	/**
	 * Only sends the message. Callers that want it logged must log it themselves.
	 */
	private void sendError(String message, User recipient)
	{
		// Load message into a new SFSObject
		SFSObject params = new SFSObject();
		params.putString("error", message);

		// Send to recipient
		sendResponse(RESP_UNEXPECTED_ERROR, params, recipient);
	}

	/*
	 * Initializes a RoomSettings bindingEngine for the Room configuration descriptor
	 */
	private IExpressionBinder initRoomBindingEngine(ZoneSettings.RoomSettings roomSetting) {
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));

        // The sub-objects are bound from the same RoomSettings instance, so the descriptor reads
        // the defaults of that one object.
        bindingEngine.addObjectInstance("roomSettings", roomSetting);
		bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
		bindingEngine.addObjectInstance("permissions", roomSetting.permissions);
		bindingEngine.addObjectInstance("extension", roomSetting.extension);
        // Exposes the loaded extension data to the descriptor. It must be loaded before parsing,
        // as the getRoomConfig branch does.
        bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
		bindingEngine.addObjectInstance("mmoSettings", roomSetting.mmoSettings);

		return bindingEngine;
	}

	/**
	 * Logs at error level, then sends the same text to the panel.
	 */
	private void sendRoomConfigError(String message, User recipient)
	{
		trace( ExtensionLogLevel.ERROR, message );

		// Load message into a new SFSObject
		SFSObject params = new SFSObject();
		params.putString("error", message);

		// Send to recipient
		sendResponse(RESP_ROOM_CONFIG_ERROR, params, recipient);
	}

	private void sendRoomCreationError(String message, User recipient)
	{
		// The log line wraps the message with context, while the panel receives only the raw
		// message.
		String error = "Unable to create Room; the following error was reported: '" + message + "'";
		trace( ExtensionLogLevel.ERROR, error );

		// Load message into a new SFSObject
		SFSObject params = new SFSObject();
		params.putString("error", message);

		// Send to recipient
		sendResponse(RESP_ROOM_CREATION_ERROR, params, recipient);
	}
	
}
