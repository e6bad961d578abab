// Stand-in for the host server's ban record.
package com.smartfoxserver.entities;

import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.managers.BanMode;

public class BannedUser
{
	private final String name;
	private final String ipAddress;
	private final String zone;
	private final BanMode mode;
	private final long banTime = System.currentTimeMillis();
	private final int durationMinutes;
	private final String reason;
	private final String moderator;

	public BannedUser(String name, String ipAddress, String zone, BanMode mode, int durationMinutes, String reason, String moderator)
	{
		this.name = name;
		this.ipAddress = ipAddress;
		this.zone = zone;
		this.mode = mode;
		this.durationMinutes = durationMinutes;
		this.reason = reason;
		this.moderator = moderator;
	}

	public String getName()
	{
		return name;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public String getZone()
	{
		return zone;
	}

	public BanMode getMode()
	{
		return mode;
	}

	public boolean isExpired()
	{
		return System.currentTimeMillis() > banTime + durationMinutes * 60_000L;
	}

	/** [name, address, zone, mode, ban time, duration in minutes, reason, moderator] */
	public ISFSArray toSFSArray()
	{
		ISFSArray arr = new SFSArray();
		arr.addString(name);
		arr.addString(ipAddress);
		arr.addString(zone);
		arr.addString(mode.name());
		arr.addLong(banTime);
		arr.addInt(durationMinutes);
		arr.addString(reason);
		arr.addString(moderator);
		return arr;
	}
}
