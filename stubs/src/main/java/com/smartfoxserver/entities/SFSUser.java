// Stand-in for the host server's user: its session, zone, rooms, variables and properties, in memory.
package com.smartfoxserver.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.buddylist.BuddyProperties;
import com.smartfoxserver.entities.variables.UserVariable;
import com.smartfoxserver.util.IAdminHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SFSUser implements User
{
	private static final AtomicInteger ids = new AtomicInteger();

	private final int id = ids.getAndIncrement();
	private final String name;
	private final ISession session;
	private final boolean npc;
	private final long loginTime = System.currentTimeMillis();
	private final Map<String, UserVariable> variables = new ConcurrentHashMap<>();
	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private final Map<Room, Integer> playerIds = new ConcurrentHashMap<>();
	private Zone zone;
	private short privilegeId;
	private long lastRequestTime = loginTime;
	private IAdminHelper adminHelper;
	private final BuddyProperties buddyProperties = new BuddyProperties();

	public SFSUser(String name, ISession session, boolean npc)
	{
		this.name = name;
		this.session = session;
		this.npc = npc;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public ISession getSession()
	{
		return session;
	}

	public boolean isNpc()
	{
		return npc;
	}

	public void setPrivilegeId(Short id)
	{
		privilegeId = id;
	}

	public short getPrivilegeId()
	{
		return privilegeId;
	}

	public long getLoginTime()
	{
		return loginTime;
	}

	public long getLastRequestTime()
	{
		return lastRequestTime;
	}

	public void updateLastRequestTime()
	{
		lastRequestTime = System.currentTimeMillis();
	}

	public Map<Room, Integer> getPlayerIds()
	{
		return playerIds;
	}

	public Zone getZone()
	{
		return zone;
	}

	public void setZone(Zone zone)
	{
		this.zone = zone;
	}

	public Object getBuddyProperties()
	{
		return buddyProperties;
	}

	public boolean containsProperty(String key)
	{
		return properties.containsKey(key);
	}

	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	public void setProperty(String key, Object value)
	{
		properties.put(key, value);
	}

	public UserVariable getVariable(String name)
	{
		return variables.get(name);
	}

	public void setVariable(UserVariable var)
	{
		variables.put(var.getName(), var);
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
		return "User(" + id + ", " + name + ")";
	}
}
