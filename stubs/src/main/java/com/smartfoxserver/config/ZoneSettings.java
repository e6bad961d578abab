// Stand-in for the host server's settings: one zone and its rooms, read from and saved to config/zones/<name>.zone.xml.
package com.smartfoxserver.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ZoneSettings
{
	private static final AtomicInteger zoneIds = new AtomicInteger();
	private static final AtomicInteger roomIds = new AtomicInteger();
	
	private final int id = zoneIds.getAndIncrement();
	
	public String name = "";
	public boolean isActive = true;
	public int maxUsers = 1000;
	public List<RoomSettings> rooms = new ArrayList<>();
	public WordsFilterSettings wordsFilter = new WordsFilterSettings();
	public FloodFilterSettings floodFilter = new FloodFilterSettings();
	public ExtensionSettings extension = new ExtensionSettings();
	public DatabaseManagerSettings databaseManager = new DatabaseManagerSettings();
	public BuddyListSettings buddyList = new BuddyListSettings();
	public PrivilegeManagerSettings privilegeManager = new PrivilegeManagerSettings();
	public UdpSettings udpSettings = new UdpSettings();
	
	public ZoneSettings()
	{
	}
	
	public ZoneSettings(String name)
	{
		this.name = name;
	}
	
	public int getId()
	{
		return id;
	}
	
	public RoomSettings getRoomSettings(int roomId)
	{
		for (RoomSettings room : rooms)
		{
			if (room.getId() == roomId)
				return room;
		}
		
		return null;
	}
	
	/**
	 * Refuses a room whose name the zone already holds.
	 */
	public void addRoomSettings(RoomSettings room)
	{
		for (RoomSettings other : rooms)
		{
			if (other.name.equals(room.name))
				throw new IllegalArgumentException("Room '" + room.name + "' already exists in Zone '" + name + "'");
		}
		
		rooms.add(room);
	}
	
	public void removeRoomSetting(RoomSettings room)
	{
		rooms.remove(room);
	}
	
	public static class RoomSettings
	{
		private final int id = roomIds.getAndIncrement();
		
		public String name = "";
		public boolean isActive = true;
		public String groupId = "default";
		public String password = "";
		public int maxUsers = 20;
		public int maxSpectators = 0;
		public boolean isGame = false;
		public BadWordsFilterSettings badWordsFilter = new BadWordsFilterSettings();
		public RoomPermissions permissions = new RoomPermissions();
		public ExtensionSettings extension = new ExtensionSettings();
		public MMOSettings mmoSettings = new MMOSettings();
		
		public RoomSettings()
		{
		}
		
		public RoomSettings(String name)
		{
			this.name = name;
		}
		
		public int getId()
		{
			return id;
		}
	}
	
	public static class BuddyListSettings
	{
		public boolean isActive = false;
		public BadWordsFilterSettings badWordsFilter = new BadWordsFilterSettings();
	}
	
	public static class BadWordsFilterSettings
	{
		public boolean isActive = false;
	}
	
	public static class WordsFilterSettings
	{
		public boolean isActive = false;
		public String wordsFile = "";
	}
	
	public static class FloodFilterSettings
	{
		public boolean isActive = false;
		public int maxFloodingAttempts = 5;
	}
	
	public static class ExtensionSettings
	{
		public String name = "";
		public String type = "JAVA";
		public String file = "";
		public String reloadMode = "AUTO";
	}
	
	public static class DatabaseManagerSettings
	{
		public boolean isActive = false;
		public String connectionString = "";
		public String userName = "";
		public String password = "";
	}
	
	public static class PrivilegeManagerSettings
	{
		public boolean isActive = false;
	}
	
	public static class UdpSettings
	{
		public int sessionMaxErrors = 100;
	}
	
	public static class RoomPermissions
	{
		public boolean allowNameChange = false;
		public boolean allowPublicMessages = true;
		public boolean allowResizing = false;
	}
	
	public static class MMOSettings
	{
		public boolean isActive = false;
		public String defaultAOI = "100,100,0";
		public int userMaxLimboSeconds = 50;
	}
}
