/*
 * Wraps one Room for the admin tool. The setters take untyped values, cast them, and pass each
 * change to the server API with the room's owner as the acting user. The getters turn room data
 * into display strings. Each call reads the room live, so results follow its current state.
 */
package com.smartfoxserver.admin.helper;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.api.ISFSApi;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.SFSRoomSettings;
import com.smartfoxserver.exceptions.SFSRoomException;
import com.smartfoxserver.util.IAdminHelper;

import java.time.Duration;

public class RoomAdminHelper implements IAdminHelper
{
	private Room room;
	
	public RoomAdminHelper(Room room)
	{
		this.room = room;
	}
	
	private ISFSApi sfsAPI()
	{
		return SmartFoxServer.getInstance().getAPIManager().getSFSApi();
	}
	
	public void setName(Object value) throws SFSRoomException
	{
		String roomName = (String) value;
		sfsAPI().changeRoomName(room.getOwner(), room, roomName);
	}
	
	public void setPassword(Object value) throws SFSRoomException
	{
		String password = (String) value;
		sfsAPI().changeRoomPassword(room.getOwner(), room, password);
	}
	
	public void setMaxUsers(Object value) throws SFSRoomException
	{
		// The Object is unboxed as an Integer, so any other boxed type throws ClassCastException.
		int maxUsers = (int) value;
		// The current spectator limit is passed back unchanged, so only the user capacity moves;
		// setMaxSpectators does the reverse.
		sfsAPI().changeRoomCapacity(room.getOwner(), room, maxUsers, room.getMaxSpectators());
	}
	
	public void setMaxSpectators(Object value) throws SFSRoomException
	{
		int maxSpectators = (int) value;
		sfsAPI().changeRoomCapacity(room.getOwner(), room, room.getMaxUsers(), maxSpectators);
	}
		
	public String getOwnerName()
	{
		// A room with no owner is shown as "[server]" instead of failing on null.
		if (room.getOwner() != null)
			return room.getOwner().getName();
		else
			return "[server]";
	}
	
	public String getUptime()
	{
		Duration duration = Duration.ofMillis(room.getLifeTime());
		// Hours are not wrapped at 24, so 90061000 ms gives "25h 01m 01s".
		return String.format("%02dh %02dm %02ds", duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart());
	}
	
	public boolean getUseWordsFilter()
	{
		return room.isUseWordsFilter();
	}
	
	public Object getExtension()
	{
		// Falls back to an object with empty fields, so the caller always gets something to read.
		if (room.getExtension() != null)
			return room.getExtension();
		else
			return new FakeNullExtension();
	}
	
	public String getFlags()
	{
		StringBuffer flags = new StringBuffer();
		
		for (int i = 0; i < SFSRoomSettings.values().length; i ++)
		{
			if (room.isFlagSet(SFSRoomSettings.values()[i]))
			{
				flags.append(SFSRoomSettings.values()[i].toString());
				flags.append(",");
			}
		}
		
		// Each flag is followed by a comma, so the last one is cut off: "A,B," becomes "A,B", and
		// no set flags gives "".
		if (flags.length() == 0)
			return "";
		else
			return flags.substring(0, flags.length() - 1);
	}
	
	public String getAvailableFlags()
	{
		StringBuffer flags = new StringBuffer();
		
		for (int i = 0; i < SFSRoomSettings.values().length; i ++)
		{
			flags.append(SFSRoomSettings.values()[i].toString());
			
			// The comma goes only between names, so here no trailing one needs removing.
			if (i < SFSRoomSettings.values().length - 1)
				flags.append(",");
		}
		
		return flags.toString();
	}
	
	public int getBannedUsersCount()
	{
		return room.getBannedUserIds().size();
	}
}
