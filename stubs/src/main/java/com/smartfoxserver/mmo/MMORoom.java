// Stand-in for the host server's MMO room: a room whose users see each other within an area of interest.
package com.smartfoxserver.mmo;

import com.smartfoxserver.config.ZoneSettings;
import com.smartfoxserver.entities.SFSRoom;

public class MMORoom extends SFSRoom
{
	private final ZoneSettings.MMOSettings settings;

	public MMORoom(String name, ZoneSettings.MMOSettings settings)
	{
		super(name);
		this.settings = settings;
	}

	public String getDefaultAOI()
	{
		return settings.defaultAOI;
	}

	public int getUserMaxLimboSeconds()
	{
		return settings.userMaxLimboSeconds;
	}
}
