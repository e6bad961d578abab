// Stand-in for the host server's zone: its rooms, users and extension, in memory.
package com.smartfoxserver.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.buddylist.BuddyListManager;
import com.smartfoxserver.config.ZoneSettings;
import com.smartfoxserver.db.IDBManager;
import com.smartfoxserver.extensions.ISFSExtension;
import com.smartfoxserver.util.IAdminHelper;
import com.smartfoxserver.util.WordFilter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SFSZone implements Zone
{
	private final int id;
	private final String name;
	private final List<Room> rooms = new CopyOnWriteArrayList<>();
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private ISFSExtension extension;
	private boolean encrypted;
	private IAdminHelper adminHelper;
	// A zone made without settings (the admin zone) has the defaults: buddy list off, no words file, no database
	private BuddyListManager buddyListManager = new BuddyListManager(new ZoneSettings.BuddyListSettings());
	private WordFilter wordFilter;
	private IDBManager dbManager;

	public SFSZone(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public ISFSExtension getExtension()
	{
		return extension;
	}

	public void setExtension(ISFSExtension extension)
	{
		this.extension = extension;
	}

	public Collection<String> getGroups()
	{
		Collection<String> groups = new LinkedHashSet<>();
		for (Room room : rooms)
			groups.add(room.getGroupId());

		return groups;
	}

	public List<Room> getRoomListFromGroup(String groupId)
	{
		return rooms.stream().filter(r -> r.getGroupId().equals(groupId)).toList();
	}

	public List<Room> getRoomList()
	{
		return rooms;
	}

	public Room getRoomByName(String name)
	{
		return rooms.stream().filter(r -> r.getName().equals(name)).findFirst().orElse(null);
	}

	public void addRoom(Room room)
	{
		rooms.add(room);
	}

	public void removeRoom(Room room)
	{
		rooms.remove(room);
	}

	public Collection<User> getUsersInGroup(String groupId)
	{
		Collection<User> inGroup = new LinkedHashSet<>();
		for (Room room : getRoomListFromGroup(groupId))
			inGroup.addAll(room.getUserList());

		return inGroup;
	}

	public Collection<User> getUserList()
	{
		return users.values();
	}

	public int getUserCount()
	{
		return users.size();
	}

	public User getUserByName(String name)
	{
		return users.get(name);
	}

	public void addUser(User user)
	{
		users.put(user.getName(), user);
	}

	public void removeUser(User user)
	{
		users.remove(user.getName());
	}

	public Collection<ISession> getSessionList()
	{
		return users.values().stream().map(User::getSession).toList();
	}

	public int getTotalRoomCount()
	{
		return rooms.size();
	}

	public int getGameRoomCount()
	{
		// SFSRoom.isGame is always false in this stub, so this count is always 0 for SFSRoom
		// rooms, and a room of another class makes the cast throw ClassCastException; the real
		// zone counts its game rooms.
		return (int) rooms.stream().filter(r -> ((SFSRoom) r).isGame()).count();
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public IAdminHelper getAdminHelper()
	{
		return adminHelper;
	}

	public void setAdminHelper(IAdminHelper adminHelper)
	{
		this.adminHelper = adminHelper;
	}

	public BuddyListManager getBuddyListManager()
	{
		return buddyListManager;
	}

	public void setBuddyListManager(BuddyListManager buddyListManager)
	{
		this.buddyListManager = buddyListManager;
	}

	public WordFilter getWordFilter()
	{
		if (wordFilter == null)
			wordFilter = new WordFilter(new ZoneSettings.WordsFilterSettings());

		return wordFilter;
	}

	public void setWordFilter(WordFilter wordFilter)
	{
		this.wordFilter = wordFilter;
	}

	// Null when the zone's database manager settings are inactive
	public IDBManager getDBManager()
	{
		return dbManager;
	}

	public void setDBManager(IDBManager dbManager)
	{
		this.dbManager = dbManager;
	}
}
