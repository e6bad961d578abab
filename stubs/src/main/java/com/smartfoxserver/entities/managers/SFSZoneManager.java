// Stand-in for the host server's zone manager: creates the zones and rooms that the settings describe.
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.api.CreateRoomSettings;
import com.smartfoxserver.buddylist.BuddyListManager;
import com.smartfoxserver.config.ZoneSettings;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.SFSZone;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.exceptions.SFSException;
import com.smartfoxserver.extensions.SFSExtension;
import com.smartfoxserver.util.WordFilter;
import com.smartfoxserver.util.stats.ITrafficMeter;
import com.smartfoxserver.util.stats.TrafficMeter;

import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SFSZoneManager
{
	private final List<Zone> zones = new CopyOnWriteArrayList<>();
	private final Map<String, ITrafficMeter> trafficMeters = new ConcurrentHashMap<>();

	public Zone getZoneByName(String name)
	{
		return zones.stream().filter(z -> z.getName().equals(name)).findFirst().orElse(null);
	}

	public Zone getZoneById(int id)
	{
		return zones.stream().filter(z -> z.getId() == id).findFirst().orElse(null);
	}

	public List<Zone> getZoneList()
	{
		return zones;
	}

	public void addZone(Zone zone) throws SFSException
	{
		if (getZoneByName(zone.getName()) != null)
			throw new SFSException("Zone already running: " + zone.getName());

		zones.add(zone);
	}

	/** Builds a zone with its rooms and, when its settings name one, its extension; addZone then starts it. */
	public Zone createZone(ZoneSettings settings) throws SFSException
	{
		if (getZoneByName(settings.name) != null)
			throw new SFSException("Zone already running: " + settings.name);

		SFSZone zone = new SFSZone(settings.getId(), settings.name);
		zone.setBuddyListManager(new BuddyListManager(settings.buddyList));
		zone.setWordFilter(new WordFilter(settings.wordsFilter));
		ZoneSettings.DatabaseManagerSettings db = settings.databaseManager;
		// Each call for a connection opens a new one through DriverManager; SmartFoxServer's
		// database manager hands out connections from a pool.
		if (db.isActive)
			zone.setDBManager(() -> DriverManager.getConnection(db.connectionString, db.userName, db.password));

		for (ZoneSettings.RoomSettings roomSettings : settings.rooms)
		{
			if (roomSettings.isActive)
				createRoom(zone, roomSettings);
		}

		if (settings.extension != null && !settings.extension.name.isEmpty())
		{
			// The extension made here has an empty init and takes only its name from the settings,
			// so no request or event handler is registered; SmartFoxServer loads and starts the
			// extension class that the settings name.
			SFSExtension extension = new SFSExtension()
			{
				@Override
				public void init()
				{
				}
			};
			extension.setName(settings.extension.name);
			SmartFoxServer.getInstance().getExtensionManager().startExtension(extension, zone);
		}

		return zone;
	}

	public Room createRoom(Zone zone, ZoneSettings.RoomSettings settings) throws SFSException
	{
		CreateRoomSettings crs = new CreateRoomSettings();
		crs.setName(settings.name);
		crs.setGroupId(settings.groupId);
		crs.setPassword(settings.password);
		crs.setMaxUsers(settings.maxUsers);
		crs.setMaxSpectators(settings.maxSpectators);
		crs.setGame(settings.isGame);
		if (settings.mmoSettings.isActive)
			crs.setMMOSettings(settings.mmoSettings);

		return SmartFoxServer.getInstance().getAPIManager().getSFSApi().createRoom(zone, crs, null, false, null, false, true);
	}

	public ITrafficMeter getZoneTrafficMeter(String zoneName)
	{
		return trafficMeters.computeIfAbsent(zoneName, name -> new TrafficMeter());
	}
}
