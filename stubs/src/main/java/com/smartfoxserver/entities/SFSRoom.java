// Stand-in for the host server's room: its settings and users, in memory.
package com.smartfoxserver.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.extensions.ISFSExtension;
import com.smartfoxserver.util.IAdminHelper;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SFSRoom implements Room
{
	private static final AtomicInteger ids = new AtomicInteger();

	private final int id = ids.getAndIncrement();
	private final long creationTime = System.currentTimeMillis();
	private final List<User> users = new CopyOnWriteArrayList<>();
	private final BanLedger banLedger = new BanLedger();
	private String name;
	private String groupId = "default";
	private String password;
	private int maxUsers = 20;
	private int maxSpectators;
	private Set<SFSRoomSettings> flags = EnumSet.noneOf(SFSRoomSettings.class);
	private User owner;
	private Zone zone;
	private IAdminHelper adminHelper;

	public SFSRoom(String name)
	{
		this.name = name;
	}

	/** The room bans: user name to the time the ban ends. */
	public static class BanLedger
	{
		private final Map<String, Long> bannedList = new ConcurrentHashMap<>();

		public Map<String, Long> getBannedList()
		{
			bannedList.values().removeIf(end -> end < System.currentTimeMillis());
			return bannedList;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getGroupId()
	{
		return groupId;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public Collection<User> getUserList()
	{
		return users;
	}

	public Collection<ISession> getSessionList()
	{
		return users.stream().map(User::getSession).toList();
	}

	public void addUser(User user)
	{
		if (!users.contains(user))
			users.add(user);
	}

	public void removeUser(User user)
	{
		users.remove(user);
	}

	public ISFSExtension getExtension()
	{
		// No room extensions in the stand-in
		return null;
	}

	public boolean isEmpty()
	{
		return users.isEmpty();
	}

	/**
	 * Always false in this stub, unlike the real room, which reports whether it was created as a
	 * game room.
	 */
	public boolean isGame()
	{
		return false;
	}

	/**
	 * Spectators are always 0 here and every listed user counts as a player, unlike the real room,
	 * which counts a game room's spectators apart.
	 */
	public RoomSize getSize()
	{
		return new RoomSize(users.size(), 0);
	}

	public User getOwner()
	{
		return owner;
	}

	public void setOwner(User owner)
	{
		this.owner = owner;
	}

	public int getMaxUsers()
	{
		return maxUsers;
	}

	public void setMaxUsers(int maxUsers)
	{
		this.maxUsers = maxUsers;
	}

	public int getMaxSpectators()
	{
		return maxSpectators;
	}

	public void setMaxSpectators(int maxSpectators)
	{
		this.maxSpectators = maxSpectators;
	}

	public long getLifeTime()
	{
		return System.currentTimeMillis() - creationTime;
	}

	/**
	 * Always false here, unlike the real room, which reports its configured words-filter flag.
	 */
	public boolean isUseWordsFilter()
	{
		return false;
	}

	public boolean isFlagSet(SFSRoomSettings flag)
	{
		return flags.contains(flag);
	}

	public void setFlags(Set<SFSRoomSettings> flags)
	{
		this.flags = flags == null ? EnumSet.noneOf(SFSRoomSettings.class) : EnumSet.copyOf(flags);
	}

	public Collection<String> getBannedUserIds()
	{
		return banLedger.getBannedList().keySet();
	}

	public BanLedger getBanLedger()
	{
		return banLedger;
	}

	public Zone getZone()
	{
		return zone;
	}

	public void setZone(Zone zone)
	{
		this.zone = zone;
	}

	public IAdminHelper getAdminHelper()
	{
		return adminHelper;
	}

	public void setAdminHelper(IAdminHelper adminHelper)
	{
		this.adminHelper = adminHelper;
	}

	@Override
	public String toString()
	{
		return "Room(" + id + ", " + name + ")";
	}
}
