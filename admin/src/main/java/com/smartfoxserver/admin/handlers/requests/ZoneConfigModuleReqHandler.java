/*
 * Serves an admin module that reads, edits, creates, deletes and activates Zone and Room
 * configuration settings, and manages the words files kept in the config folder. Every request
 * enters handleAdminRequest, which picks a branch by the request ID string and works on the server
 * configurator's settings objects. It answers either the sender alone or every user of the module.
 * To build the editable setting lists, it fills a descriptor text through an expression binding
 * engine bound to the settings objects; each descriptor is read from disk once and kept, while
 * engines for existing Zones and Rooms are cached by ID. Words files are listed, read, written and
 * deleted directly under config/, after their names are checked against the words file extension.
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
import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.config.ZoneSettings;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.exceptions.SFSException;
import com.smartfoxserver.exceptions.SFSRuntimeException;
import com.smartfoxserver.extensions.ExtensionLogLevel;
import com.smartfoxserver.util.JSONUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles requests related to the Zone and Room configuration panel
 */
@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ZoneConfigModuleReqHandler extends BaseAdminModuleReqHandler
{
	/**
	 * Passed with COMMANDS_PREFIX to the base handler in the constructor.
	 */
	public static final String MODULE_ID = "ZoneConfigurator";
	private static final String COMMANDS_PREFIX = "zoneConfig";
	
	/**
	 * Request IDs, compared against the value each request carries under the "__[[REQUEST_ID]]__"
	 * key.
	 */
	private final String REQ_GET_ZONES = "getZones";
	private final String REQ_GET_ZONE_CONFIG = "getZoneConfig";
	private final String REQ_SAVE_ZONE_CONFIG = "saveZoneConfig";
	private final String REQ_NEW_ZONE_CONFIG = "newZoneConfig";
	private final String REQ_DELETE_ZONE_CONFIG = "delZoneConfig";
	private final String REQ_ACTIVATE_ZONE = "actZone";
	
	private final String REQ_GET_ROOM_CONFIG = "getRoomConfig";
	private final String REQ_SAVE_ROOM_CONFIG = "saveRoomConfig";
	private final String REQ_NEW_ROOM_CONFIG = "newRoomConfig";
	private final String REQ_DELETE_ROOM_CONFIG = "delRoomConfig";
	
	private final String REQ_REFRESH_WORDS_FILE = "refreshWordsFiles";
	private final String REQ_EDIT_WORDS_FILE = "editWordsFile";
	private final String REQ_SAVE_WORDS_FILE = "saveWordsFile";
	private final String REQ_DELETE_WORDS_FILE = "delWordsFile";
	
	/**
	 * Response command names; RESP_REFRESH_WORDS_FILES has the same value as
	 * REQ_REFRESH_WORDS_FILE, so the client receives the list under the name it asked with.
	 */
	private final String RESP_ZONES = "zones";
	private final String RESP_ZONE_CONFIG = "zoneConfig";
	private final String RESP_ZONE_CONFIG_UPDATE_CONFIRM = "zoneCfgUpd";
	private final String RESP_ZONE_ADDED = "zoneAdded";
	private final String RESP_ZONE_REFUSED = "zoneRefused";
	private final String RESP_ZONE_DELETED = "zoneDel";
	private final String RESP_ZONE_ACTIVATED = "zoneAct";
	private final String RESP_ZONE_ACTIVATION_ERROR = "zoneActErr";
	
	private final String RESP_ROOM_CONFIG = "roomConfig";
	private final String RESP_ROOM_CONFIG_UPDATE_CONFIRM = "roomCfgUpd";
	private final String RESP_ROOM_ADDED = "roomAdded";
	private final String RESP_ROOM_REFUSED = "roomRefused";
	private final String RESP_ROOM_DELETED = "roomDel";
	
	private final String RESP_REFRESH_WORDS_FILES = "refreshWordsFiles";
	private final String RESP_WORDS_FILE_CONTENT = "wordsFile";
	private final String RESP_WORDS_FILE_ERROR = "wordsFileErr";
	
	/**
	 * Relative path, so java.io.File resolves it against the process working directory, as it does
	 * with the "config/" paths used for words files.
	 */
	private final String DESCRIPTORS_FOLDER = "config/admin/descriptors/";
	private Logger logger;
	/**
	 * Engines for existing Zones are built on first request and reused afterwards; an entry is
	 * dropped when its Zone is deleted. Requests for new Zones never go through this map.
	 */
	private ConcurrentMap<Integer, IExpressionBinder> zoneBindingEngines; // Zone ID as the key
	/**
	 * Keyed by Room ID alone, without the owning Zone ID; an entry is dropped when its Room is
	 * deleted.
	 */
	private ConcurrentMap<Integer, IExpressionBinder> roomBindingEngines; // Room ID as the key
	private ExtensionsHelper extensionsHelper;
	private SettingsUpdater settingsUpdater;
	
	/**
	 * Null until the first config request loads it; from then on it is kept for the handler's
	 * lifetime. Both descriptor fields are only read and assigned inside synchronized (this).
	 */
	private String zoneConfigDescriptor;
	private String roomConfigDescriptor;
	
	/**
	 * Compared case-insensitively wherever it is used.
	 */
	private final String WORDS_FILE_EXT = ".words.txt";
	
	/**
	 * A fixed locale for lowercasing, so the extension match does not change with the JVM default
	 * locale (for example, Turkish lowercases 'I' differently).
	 */
	private final Locale locale = Locale.of("en");
	
	public ZoneConfigModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
		logger = LoggerFactory.getLogger(getClass());
		zoneBindingEngines = new ConcurrentHashMap<>();
		roomBindingEngines = new ConcurrentHashMap<>();
		extensionsHelper = new ExtensionsHelper();
		settingsUpdater = new SettingsUpdater();
	}
	
	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// A value that matches none of the branches below produces no response.
		String cmd = params.getString("__[[REQUEST_ID]]__");
		// Most branches replace this object. The refused responses in the new Zone and new Room
		// branches send whatever outParams holds when the exception is caught.
		ISFSObject outParams = new SFSObject();
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// ===============================================================
		// GET ZONES DATA
		// ===============================================================
		if (cmd.equals(REQ_GET_ZONES))
		{
			ISFSArray zones = new SFSArray();
			// Includes every configured Zone, active or not; getBasicZoneData adds the live
			// activation state.
			for (ZoneSettings zoneSettings : sfs.getConfigurator().getZoneSettings())
				zones.addSFSObject(getBasicZoneData(zoneSettings));
			
			outParams.putSFSArray(RESP_ZONES, zones);
			sendResponse(RESP_ZONES, outParams, sender);
			// The words file list follows straight after, so a client loading the Zones also gets
			// the files.
			sendWordsFilesList(sender);
		}
		
		// ===============================================================
		// GET SINGLE ZONE CONFIG
		// ===============================================================
		else
		if (cmd.equals(REQ_GET_ZONE_CONFIG))
		{
			try
			{
				// Load zone descriptor from file and initialize the cache
				synchronized (this)
				{
					if (zoneConfigDescriptor == null)
						zoneConfigDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_zone.txt"), StandardCharsets.UTF_8));
				}
				
				String configData;
				int zoneId = params.getInt("zId");
				
				// Let's make sure we are using extensions data that is up to date
				extensionsHelper.loadExtensionsData();

				IExpressionBinder zoneBindingEngine;
				
				// A negative zId stands for a Zone not yet saved; its engine is built on every
				// request and never cached.
				if (zoneId > -1)
				{
					if (!zoneBindingEngines.containsKey(zoneId))
						zoneBindingEngines.put(zoneId, initZoneBindingEngine(sfs.getConfigurator().getZoneSetting(zoneId)));
					
					zoneBindingEngine = zoneBindingEngines.get(zoneId);
				}
				else
				{
					// New Zones have an empty name, let's use it :)
					ZoneSettings newZoneSettings = new ZoneSettings("");
					zoneBindingEngine = initZoneBindingEngine(newZoneSettings);
				}
				
				// The parsed descriptor becomes the body of a JSON array under "settings", so it
				// must read as a comma-separated list of JSON values for newFromJsonData to accept
				// it.
				configData = "{\"settings\":[" + zoneBindingEngine.parse(zoneConfigDescriptor) + "]}";
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				// The zId echoed here is the requested one, -1 or any negative value included.
				settings.putInt("zId", zoneId); // makes receiving logic easier for client
				
				sendResponse(RESP_ZONE_CONFIG, settings, sender);
			}
			catch (IOException e)
			{
				// Only the descriptor read can throw IOException in this branch.
				trace(ExtensionLogLevel.ERROR, "Unable to load Zone configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (ExpressionException e)
			{
				// Thrown while the engine evaluates the descriptor's expressions.
				logger.warn("Unable to parse Zone configuration settings descriptor", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		
		// ===============================================================
		// SAVE ZONE CONFIG
		// ===============================================================
		else
		if (cmd.equals(REQ_SAVE_ZONE_CONFIG))
		{
			// The Zone is looked up by this ID on each configurator call below.
			int zoneId = params.getInt("zId");
			ISFSArray settings = params.getSFSArray("settings");
			
			try
			{
				// Store original zone name
				String prevZoneName = sfs.getConfigurator().getZoneSetting(zoneId).name;
				
				// Applies the client's setting array to the settings object; failures surface as
				// InvocationTargetException or SettingUpdateException below.
				settingsUpdater.update(sfs.getConfigurator().getZoneSetting(zoneId), settings);
				
				// Get back the updated settings from the Core
				ZoneSettings updatedSettings = sfs.getConfigurator().getZoneSetting(zoneId);
				
				// Let's save the settings
				if (prevZoneName.equals(updatedSettings.name))
					sfs.getConfigurator().saveZoneSettings(updatedSettings, params.getBool("backup"));
				else
					sfs.getConfigurator().saveZoneSettings(updatedSettings, params.getBool("backup"), prevZoneName);
				
				// Notify all other admins of the change
				outParams = new SFSObject();
				outParams.putString("user", sender.getName());
				outParams.putInt("zId", zoneId);
				
				// zName is added only on a rename, so other admins can relabel the Zone; e.g.
				// "Lobby" renamed to "Main" sends zName "Main".
				if (!prevZoneName.equals(updatedSettings.name))
					outParams.putString("zName", updatedSettings.name);
				
				// Sent to all module users, sender included, as the confirmation of the save.
				sendResponse(RESP_ZONE_CONFIG_UPDATE_CONFIRM, outParams, getModuleUsers());
			}
			catch (InvocationTargetException e)
			{
				logger.warn("Unable to update Zone configuration settings", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				logger.warn("Unable to update Zone configuration settings", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		
		// ===============================================================
		// NEW ZONE CONFIG
		// ===============================================================
		else
		if (cmd.equals(REQ_NEW_ZONE_CONFIG))
		{
			ISFSArray settings = params.getSFSArray("settings");
			// Starts from an empty name; the client's setting array fills it in before it is
			// saved.
			ZoneSettings newZoneSettings = new ZoneSettings("");
			
			try
			{
				settingsUpdater.update(newZoneSettings, settings);
				// An IllegalArgumentException thrown by the update or by this save is answered
				// with a refused response instead of the generic error.
				sfs.getConfigurator().saveNewZoneSettings(newZoneSettings);
				
				// Notify other admins of the new Zone
				outParams = new SFSObject();
				outParams.putString("user", sender.getName());
				// Its act flag comes from looking the new settings' ID up in the zone manager.
				outParams.putSFSObject("zone", getBasicZoneData(newZoneSettings));
				
				sendResponse(RESP_ZONE_ADDED, outParams, getModuleUsers());
			}
			catch (InvocationTargetException e)
			{
				logger.warn("Unable to write new Zone configuration setting", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				logger.warn("Unable to write new Zone configuration settings;", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (IllegalArgumentException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new Zone configuration settings; the following error was reported: '" + e.getMessage() + "'");
				sendResponse(RESP_ZONE_REFUSED, outParams, sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save new Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		
		// ===============================================================
		// DELETE ZONE CONFIG
		// ===============================================================
		else
		if (cmd.equals(REQ_DELETE_ZONE_CONFIG))
		{
			int zoneId = params.getInt("zId");
			// Null when no configured Zone has this ID, which leads to the not-found error below.
			ZoneSettings zoneSettings = sfs.getConfigurator().getZoneSetting(zoneId);
			
			if (zoneSettings != null)
			{
				try
				{
					// Zone settings are removed by name
					sfs.getConfigurator().removeZoneSetting(zoneSettings.name);
					// Runs only after the removal succeeds, so a failed removal leaves the cached
					// engine in place.
					zoneBindingEngines.remove(zoneId);
				
					// Notify other admins of the deletion
					outParams = new SFSObject();
					outParams.putString("user", sender.getName());
					outParams.putInt("zId", zoneId);
					// The name is taken from the settings object fetched before the removal.
					outParams.putString("zName", zoneSettings.name);
					sendResponse(RESP_ZONE_DELETED, outParams, getModuleUsers());
				}
				catch (IOException e)
				{
					trace(ExtensionLogLevel.ERROR, "Unable to delete Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
					sendUnexpectedError(e.getMessage(), sender);
				}
			}
			else
			{
				String error = "Zone '" + zoneId + "' not found in the configuration";
				trace(ExtensionLogLevel.ERROR, "Unable to delete Zone configuration; the following error was reported: '" + error + "'");
				sendUnexpectedError(error, sender);
			}
		}
		
		// ===============================================================
		// ACTIVATE ZONE
		// ===============================================================
		else
		if (cmd.equals(REQ_ACTIVATE_ZONE))
		{
			int zoneId = params.getInt("zId");
			ZoneSettings zoneSettings = sfs.getConfigurator().getZoneSetting(zoneId);
			
			if (zoneSettings != null)
			{
				String zoneName = zoneSettings.name;
				
				try
				{
					// The Zone is created from its settings and then registered; an exception from
					// either call is reported through sendZoneActivationError and nothing is
					// broadcast.
					Zone zone = sfs.getZoneManager().createZone(zoneSettings);
					sfs.getZoneManager().addZone(zone);
					
					List<Room> rooms = zone.getRoomList();
					
					// We pass the names of the activated Rooms to help keep clients in sync
					String activeRooms = "";
					
					// Joins the live Room names with commas and no spaces; e.g. Rooms "Lobby" and
					// "Game" give "Lobby,Game", and a Zone without Rooms gives an empty string.
					for (int r = 0; r < rooms.size(); r++)
					{
						if (r > 0)
							activeRooms += ",";
						
						activeRooms += rooms.get(r).getName();
					}
					
					// Notify admins that the Zone has been activated
					outParams = new SFSObject();
					outParams.putString("user", sender.getName());
					outParams.putInt("zId", zoneId);
					outParams.putString("actRooms", activeRooms);
					
					sendResponse(RESP_ZONE_ACTIVATED, outParams, getModuleUsers());
				}
				catch (SFSException e)
				{
					// Both exception types are answered the same way, to the sender only.
					sendZoneActivationError(zoneSettings.getId(), zoneName, e.getMessage(), sender);
				}
				catch (SFSRuntimeException e)
				{
					sendZoneActivationError(zoneSettings.getId(), zoneName, e.getMessage(), sender);
				}
			}
			else
			{
				String error = "Zone '" + zoneId + "' not found in the configuration";
				trace(ExtensionLogLevel.ERROR, "Unable to activate Zone; the following error was reported: '" + error + "'");
				sendUnexpectedError(error, sender);
			}
		}
		
		// ===============================================================
		// GET ROOM CONFIG
		// ===============================================================
		else
		if (cmd.equals(REQ_GET_ROOM_CONFIG))
		{
			try
			{
				// Load room descriptor from file and initialize the cache
				synchronized (this)
				{
					if (roomConfigDescriptor == null)
						roomConfigDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_room.txt"), StandardCharsets.UTF_8));
				}
				
				String configData;
				// zId is used only when an engine must be built for an existing Room that is not
				// cached yet.
				int zoneId = params.getInt("zId");
				int roomId = params.getInt("rId");
				
				// Let's make sure we are using extensions data that is up to date
				extensionsHelper.loadExtensionsData();
				
				IExpressionBinder roomBindingEngine;
				
				// A negative rId stands for a Room not yet saved; its engine is built fresh and
				// never cached.
				if (roomId > -1)
				{
					// Existing Room
					// The Zone ID that owns it is included in the request (zId)
					if (!roomBindingEngines.containsKey(roomId))
						roomBindingEngines.put(
								roomId, 
								initRoomBindingEngine(
										sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId)
										)
								);
					
					roomBindingEngine = roomBindingEngines.get(roomId);
				}
				else
				{
					// New Rooms have an empty name, let's use it :)
					ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
					roomBindingEngine = initRoomBindingEngine(newRoomSettings);
				}
				
				// Wrapped the same way as the Zone descriptor, so parse output must read as a
				// comma-separated list of JSON values.
				configData = "{\"settings\":[" + roomBindingEngine.parse(roomConfigDescriptor) + "]}";
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				// Only rId is echoed here, not zId.
				settings.putInt("rId", roomId); // makes receiving logic easier for client
				
				sendResponse(RESP_ROOM_CONFIG, settings, sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to load Room configuration settings descriptor; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (ExpressionException e)
			{
				logger.warn("Unable to parse Room configuration settings descriptor", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		
		// ===============================================================
		// SAVE ROOM CONFIG
		// ===============================================================
		else
		if (cmd.equals(REQ_SAVE_ROOM_CONFIG))
		{
			int zoneId = params.getInt("zId");
			int roomId = params.getInt("rId");
			ISFSArray settings = params.getSFSArray("settings");
			
			try
			{
				// Captured before the update so a rename can be detected afterwards.
				String prevRoomName = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId).name;
				settingsUpdater.update(sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId), settings);
				// Rooms are stored inside their Zone's settings, so the whole Zone is saved with
				// the client's backup flag.
				sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), params.getBool("backup"));
				
				// Notify all other admins
				outParams = new SFSObject();
				outParams.putString("user", sender.getName());
				outParams.putInt("rId", roomId);
				outParams.putInt("zId", zoneId);
				
				// Get back the updated settings from the Core
				ZoneSettings.RoomSettings updatedSettings = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId);
				
				// rName is added only when the Room was renamed.
				if (!prevRoomName.equals(updatedSettings.name))
					outParams.putString("rName", updatedSettings.name);
				
				sendResponse(RESP_ROOM_CONFIG_UPDATE_CONFIRM, outParams, getModuleUsers());
			}
			catch (InvocationTargetException e)
			{
				logger.warn("Unable to update Room configuration settings", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				logger.warn("Unable to update Room configuration settings", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save Room configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		
		// ===============================================================
		// NEW ROOM CONFIG
		// ===============================================================
		else
		if (cmd.equals(REQ_NEW_ROOM_CONFIG))
		{
			int zoneId = params.getInt("zId");
			ISFSArray settings = params.getSFSArray("settings");
			// Starts with an empty name; the client's setting array fills it in before it joins
			// the Zone.
			ZoneSettings.RoomSettings newRoomSettings = new ZoneSettings.RoomSettings("");
			
			try
			{
				settingsUpdater.update(newRoomSettings, settings);
				// The Room is attached to its Zone's settings before the save, so it is written
				// out as part of that Zone.
				sfs.getConfigurator().getZoneSetting(zoneId).addRoomSettings(newRoomSettings);
				sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), params.getBool("backup"));
				
				// Notify other admins of the new Room
				outParams = new SFSObject();
				outParams.putString("user", sender.getName());
				outParams.putInt("zId", zoneId); // parent
				// getBasicRoomData gives only name and id here, without the act flag
				// getBasicZoneData adds.
				outParams.putSFSObject("room", getBasicRoomData(newRoomSettings));
				
				sendResponse(RESP_ROOM_ADDED, outParams, getModuleUsers());
			}
			catch (InvocationTargetException e)
			{
				logger.warn("Unable to write new Room configuration setting", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (SettingUpdateException e)
			{
				logger.warn("Unable to write new Room configuration setting", e);
				sendUnexpectedError(e.getMessage(), sender);
			}
			catch (IllegalArgumentException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to write new Room configuration settings; the following error was reported: '" + e.getMessage() + "'");
				// An IllegalArgumentException from the update, the add or the save is answered
				// with a refused response to the sender only.
				sendResponse(RESP_ROOM_REFUSED, outParams, sender);
			}
			catch (IOException e)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save updated Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
				sendUnexpectedError(e.getMessage(), sender);
			}
		}
		
		// ===============================================================
		// DELETE ROOM CONFIG
		// ===============================================================
		else
		if (cmd.equals(REQ_DELETE_ROOM_CONFIG))
		{
			int zoneId = params.getInt("zId");
			int roomId = params.getInt("rId");
			// Null when the Zone has no Room with this ID, which leads to the not-found error
			// below.
			ZoneSettings.RoomSettings roomSettings = sfs.getConfigurator().getZoneSetting(zoneId).getRoomSettings(roomId);
			
			if (roomSettings != null)
			{
				try
				{
					sfs.getConfigurator().getZoneSetting(zoneId).removeRoomSetting(roomSettings);
					// Unlike the other saves, which take the client's flag, this one always passes
					// true for backup.
					sfs.getConfigurator().saveZoneSettings(sfs.getConfigurator().getZoneSetting(zoneId), true);
					// Runs after the save, so an IOException leaves the cached engine in place.
					roomBindingEngines.remove(roomId);
				
					// Notify other admins of the deletion
					outParams = new SFSObject();
					outParams.putString("user", sender.getName());
					outParams.putInt("zId", zoneId);
					outParams.putInt("rId", roomId);
					// The name comes from the settings object fetched before the removal.
					outParams.putString("rName", roomSettings.name);
					sendResponse(RESP_ROOM_DELETED, outParams, getModuleUsers());
				}
				catch (IOException e)
				{
					trace(ExtensionLogLevel.ERROR, "Unable to save updated Zone configuration settings xml file; the following error was reported: '" + e.getMessage() + "'");
					sendUnexpectedError(e.getMessage(), sender);
				}
			}
			else
			{
				String error = "Room '" + roomId + "' not found in the configuration";
				trace(ExtensionLogLevel.ERROR, "Unable to delete Room configuration; the following error was reported: '" + error + "'");
				sendUnexpectedError(error, sender);
			}
		}
		
		// ===============================================================
		// REFRESH *.words.txt FILES LIST
		// ===============================================================
		else
		if (cmd.equals(REQ_REFRESH_WORDS_FILE))
			sendWordsFilesList(sender);
		
		// ===============================================================
		// DELETE *.words.txt FILE
		// ===============================================================
		else
		if (cmd.equals(REQ_DELETE_WORDS_FILE))
		{
			try
			{
				String filename = params.getString("filename");
				
				// Strip user path from the filename, if present
				if (filename != null)
				{
					// Separators are removed so the name resolves directly inside config/; e.g.
					// "sub/x.words.txt" becomes "subx.words.txt".
					filename = filename.replace("/", "");
					filename = filename.replace("\\", "");
				}
				
				// Rejects null, names starting with a dot and names without the words file
				// extension; the exception is caught just below and reported as a words file
				// error.
				if (!isWordsFileName(filename))
					throw new IllegalArgumentException("'" + filename + "' is not a words file");
				
				File wordsFile = new File("config/" + filename);
				wordsFile.delete();
			}
			catch (Exception e)
			{
				sendWordFileError("Unable to delete words file; the following error was reported: '" + e.getMessage() + "'", sender);
			}
			
			// Outside the try, so all module users get the refreshed list whether or not the
			// delete worked.
			sendWordsFilesList(getModuleUsers(), sender);
		}
		
		// ===============================================================
		// EDIT *.words.txt FILE
		// ===============================================================
		else
		if (cmd.equals(REQ_EDIT_WORDS_FILE))
		{
			String filename = params.getString("filename");
			
			// Strip user path from the filename, if present
			if (filename != null)
			{
				filename = filename.replace("/", "");
				filename = filename.replace("\\", "");
			}
			
			// The same rule the delete branch uses: null, hidden names and other extensions are
			// refused, and the early return skips any file read.
			if (!isWordsFileName(filename))
			{
				sendWordFileError("Unable to read words file '" + filename + "'; the file name must end with '" + WORDS_FILE_EXT + "'", sender);
				return;
			}
			
			try
			{
				// The whole file is read at once and decoded as UTF-8.
				String content = new String(Files.readAllBytes(Paths.get("config/" + filename)), StandardCharsets.UTF_8);
				outParams = new SFSObject();
				// Sends the name after separator removal, as the server resolved it.
				outParams.putString("filename", filename);
				outParams.putText("content", content);
				
				sendResponse(RESP_WORDS_FILE_CONTENT, outParams, sender);
			}
			catch (IOException e)
			{
				sendWordFileError("Unable to read words file '" + filename + "'; the following error was reported: '" + e.getMessage() + "'", sender);
			}
		}
		
		// ===============================================================
		// SAVE *.words.txt FILE
		// ===============================================================
		else
		if (cmd.equals(REQ_SAVE_WORDS_FILE))
		{
			String filename = params.getString("filename");
			String content = params.getText("content");
			
			// Strip user path from the filename, if present
			filename = filename.replace("/", "");
			filename = filename.replace("\\", "");
			
			if (!isWordsFileName(filename))
			{
				sendWordFileError("Unable to save words file '" + filename + "'; the file name must end with '" + WORDS_FILE_EXT + "'", sender);
				return;
			}
			
			try
			{
				// Creates the file or overwrites it, writing the content as UTF-8.
				FileUtils.writeStringToFile(new File("config/" + filename), content, StandardCharsets.UTF_8);
				// All module users get the refreshed list, so the new or changed file and its size
				// show up for every admin.
				sendWordsFilesList(getModuleUsers(), sender);
			}
			catch (IOException e)
			{
				sendWordFileError("Unable to save words file '" + filename + "'; the following error was reported: '" + e.getMessage() + "'", sender);
			}
		}
	}
	
	/**
	 * Returns a set of basic Zone attributes used in UI operations, such as name, ID and activation state
	 * 
	 * @param zoneSetting a <code>ZoneSettings</code> object
	 * @return a SFS Object formatted as follows: { name:string, id:int, act:bool, rooms:ISFSArray } (rooms is an array of SFSObjects created through <code>getBasicRoomData</code>)
	 */
	private ISFSObject getBasicZoneData(ZoneSettings zoneSetting)
	{
		// Built for every configured Zone by the get Zones branch, and for a just-saved Zone by
		// the new Zone branch.
		ISFSObject zone = new SFSObject();
		zone.putString("name", zoneSetting.name);
		zone.putInt("id", zoneSetting.getId());
		
		// A Zone counts as active when the zone manager holds a live Zone with the same ID.
		boolean isZoneActive = sfs.getZoneManager().getZoneById(zoneSetting.getId()) != null;
		zone.putBool("act", isZoneActive); // are we active in the Server?
		
		ISFSArray rooms = new SFSArray();
		Room roomDef; // used to retrieve live data from the Core
		
		for (ZoneSettings.RoomSettings roomSetting : zoneSetting.rooms)
		{
			// Only active rooms will contain some data
			roomDef = isZoneActive ? sfs.getZoneManager().getZoneById(zoneSetting.getId()).getRoomByName(roomSetting.name) : null;
			
			ISFSObject room = getBasicRoomData(roomSetting);
			// A Room is active only when its Zone is active and a live Room with the same name
			// exists; e.g. an active Zone whose settings list "Lobby" but has no live "Lobby"
			// marks it false.
			room.putBool("act", isZoneActive && roomDef != null);
			rooms.addSFSObject(room);
		}
		
		zone.putSFSArray("rooms", rooms);
		return zone;
	}
	
	/**
	 * Returns a set of basic Room attributes used in UI operations, such as name and ID
	 * 
	 * @param roomSetting a <code>RoomSettings</code> object
	 * @return a SFS Object formatted as follows: { name:string, id:int }
	 */
	private ISFSObject getBasicRoomData(ZoneSettings.RoomSettings roomSetting)
	{
		// Used on its own for a newly added Room, and inside getBasicZoneData, which adds the act
		// flag.
		ISFSObject room = new SFSObject();
		room.putString("name", roomSetting.name);
		room.putInt("id", roomSetting.getId());
		
		return room;
	}

	/**
	 * Configures an expression binding engine that is able to generate custom SFS Objects representing 
	 * Zone values that will be used for changing Zone configuration settings.
	 * 
	 * @return a fully initialized BindingEngine 
	 */
	private IExpressionBinder initZoneBindingEngine(ZoneSettings zoneSetting)
	{
		// Each call builds a new engine; the handler decides whether to cache it.
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();
		
		// Custom expression notations
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		// The Zone Settings object
		bindingEngine.addObjectInstance("zoneSettings", zoneSetting);
		bindingEngine.addObjectInstance("wordsFilter", zoneSetting.wordsFilter);
		bindingEngine.addObjectInstance("floodFilter", zoneSetting.floodFilter);
		bindingEngine.addObjectInstance("extension", zoneSetting.extension);
		// The shared helper is bound so expressions can read the extension data the config
		// requests reload.
		bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
		bindingEngine.addObjectInstance("databaseManager", zoneSetting.databaseManager);
		bindingEngine.addObjectInstance("buddyList", zoneSetting.buddyList);
		// The buddy list's own bad words filter gets a separate name alongside the buddy list
		// object.
		bindingEngine.addObjectInstance("buddyListBadWordsFilter", zoneSetting.buddyList.badWordsFilter);
		bindingEngine.addObjectInstance("privilegeManager", zoneSetting.privilegeManager);
		bindingEngine.addObjectInstance("udpSettings", zoneSetting.udpSettings);
		
		return bindingEngine;
	}
	
	/**
	 * Configures an expression binding engine that is able to generate custom SFS Objects representing 
	 * Room values that will be used for changing Room configuration settings.
	 * 
	 * @return a fully initialized BindingEngine 
	 */
	private IExpressionBinder initRoomBindingEngine(ZoneSettings.RoomSettings roomSetting)
	{
		// Each call builds a new engine; the handler decides whether to cache it.
		IExpressionBinder bindingEngine = new ExpressionBindingEngine();
		
		// Custom expression notations
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		// The Room Settings object
		bindingEngine.addObjectInstance("roomSettings", roomSetting);
		bindingEngine.addObjectInstance("badWordsFilter", roomSetting.badWordsFilter);
		bindingEngine.addObjectInstance("permissions", roomSetting.permissions);
		bindingEngine.addObjectInstance("extension", roomSetting.extension);
		bindingEngine.addObjectInstance("extensionsHelper", extensionsHelper);
		bindingEngine.addObjectInstance("mmoSettings", roomSetting.mmoSettings);
		
		return bindingEngine;
	}
	
	/**
	 * Builds the full message, logs it at ERROR level and sends it with the Zone ID to the one
	 * recipient only.
	 */
	private void sendZoneActivationError(int zoneId, String zoneName, String error, User recipient)
	{
		error = "Unable to activate Zone '" + zoneName + "'; the following error was reported: '" + error + "'";
		
		trace(ExtensionLogLevel.ERROR, error);
		
		ISFSObject outParams = new SFSObject();
		outParams.putInt("zId", zoneId);
		outParams.putString("error", error);
		
		sendResponse(RESP_ZONE_ACTIVATION_ERROR, outParams, recipient);
	}
	
	
	/**
	 * Single-recipient form, used when the client asks for the list or loads the Zones; it carries
	 * no "user" field.
	 */
	private void sendWordsFilesList(User recipient)
	{
		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray("wf", getWordsFiles());
		
		sendResponse(RESP_REFRESH_WORDS_FILES, outParams, recipient);
	}
	
	/**
	 * Broadcast form; "user" tells every recipient which admin changed the files.
	 */
	private void sendWordsFilesList(List<User> recipients, User sender)
	{
		ISFSObject outParams = new SFSObject();
		outParams.putSFSArray("wf", getWordsFiles());
		outParams.putString("user", sender.getName());
		
		sendResponse(RESP_REFRESH_WORDS_FILES, outParams, recipients);	
	}
	
	/**
	 * Lists words files directly in config/, sorted by name case-insensitively, each with name,
	 * last-modified date and time, and size.
	 */
	private ISFSArray getWordsFiles()
	{
		FilenameFilter fileFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File folder, String name)
			{
				// Hidden files are ignored
				if (name.startsWith("."))
					return false;
				
				if (name.toLowerCase(locale).endsWith(WORDS_FILE_EXT.toLowerCase(locale)))
					return true;
				
				return false;
			}
		};
		
		ISFSArray wordsFilesList = new SFSArray();
		File configFolder = new File("config/");
		// listFiles returns null when the folder does not exist or cannot be read.
		File[] wordsFiles = configFolder.listFiles(fileFilter);
		
		// A null listing yields an empty array instead of an error.
		if (wordsFiles != null)
		{
            // Sort the list
            Arrays.sort(wordsFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);

            for (int i = 0; i < wordsFiles.length; i++)
            {
                File file = wordsFiles[i];
                // File.lastModified returns 0 when the time cannot be read, which formats as the
                // epoch.
                Date lm = new Date(file.lastModified());

                // Dates and times are formatted in the JVM's default time zone.
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd");
                SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");

                ISFSObject obj = new SFSObject();
                obj.putString("name", file.getName());
                obj.putString("date", df1.format(lm));
                obj.putString("time", df2.format(lm));
                // Size in bytes, as File.length reports it.
                obj.putLong("size", file.length());

                wordsFilesList.addSFSObject(obj);
            }
		}
		
		return wordsFilesList;
	}
	
	/**
	 * The same test as the listing filter, plus a null check; e.g. "Bad.WORDS.TXT" passes, while
	 * ".x.words.txt" and "x.txt" fail.
	 */
	private boolean isWordsFileName(String name)
	{
		return name != null && !name.startsWith(".") && name.toLowerCase(locale).endsWith(WORDS_FILE_EXT.toLowerCase(locale));
	}
	
	/**
	 * Logged at WARN level and sent only to the one recipient, not to all module users.
	 */
	private void sendWordFileError(String error, User recipient)
	{
		trace(ExtensionLogLevel.WARN, error);
		
		ISFSObject outParams = new SFSObject();
		outParams.putString("error", error);
		sendResponse(RESP_WORDS_FILE_ERROR, outParams, recipient);
	}
	

}
