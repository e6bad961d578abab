// Stand-in for the host server's room creation settings.
package com.smartfoxserver.api;

import com.smartfoxserver.config.ZoneSettings;
import com.smartfoxserver.entities.SFSRoomRemoveMode;
import com.smartfoxserver.entities.SFSRoomSettings;

import java.util.EnumSet;

public class CreateRoomSettings
{
	String name;
	String groupId = "default";
	String password;
	int maxUsers = 20;
	int maxSpectators;
	int maxVariablesAllowed = 5;
	boolean game;
	SFSRoomRemoveMode autoRemoveMode = SFSRoomRemoveMode.DEFAULT;
	EnumSet<SFSRoomSettings> roomSettings;
	ZoneSettings.MMOSettings mmoSettings;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setMaxUsers(int maxUsers)
	{
		this.maxUsers = maxUsers;
	}

	public void setMaxSpectators(int maxSpectators)
	{
		this.maxSpectators = maxSpectators;
	}

	public void setMaxVariablesAllowed(int maxVariablesAllowed)
	{
		this.maxVariablesAllowed = maxVariablesAllowed;
	}

	public void setGame(boolean game)
	{
		this.game = game;
	}

	public void setAutoRemoveMode(SFSRoomRemoveMode autoRemoveMode)
	{
		this.autoRemoveMode = autoRemoveMode;
	}

	public void setRoomSettings(EnumSet<SFSRoomSettings> roomSettings)
	{
		this.roomSettings = roomSettings;
	}

	// An MMO room is made when these are set
	public void setMMOSettings(ZoneSettings.MMOSettings mmoSettings)
	{
		// MMO rooms are asked for through this setter in this stub, unlike SmartFoxServer, which
		// uses a separate CreateMMORoomSettings class.
		this.mmoSettings = mmoSettings;
	}
}
