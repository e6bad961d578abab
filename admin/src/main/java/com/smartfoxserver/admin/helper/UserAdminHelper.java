/*
 * Wraps one User for the admin tool and turns session and user data into display strings. NPC
 * users are recognised by placeholder session values ("NO_IP", "---") or the NPC flag and are
 * labelled "[npc]". The buddy getters check whether the zone's buddy list manager is active. If it
 * is not, they return an empty list or FakeNullBuddyProperties, so callers never get null.
 */
package com.smartfoxserver.admin.helper;

import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.buddylist.Buddy;
import com.smartfoxserver.buddylist.BuddyList;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.util.Country;
import com.smartfoxserver.util.IAdminHelper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserAdminHelper implements IAdminHelper
{
	private User user;
	
	public UserAdminHelper(User user)
	{
		this.user = user;
	}
	
	public void setPrivilegeId(Object value)
	{
		// The Integer is narrowed to short, so values outside the short range wrap: 65537 becomes
		// 1.
		Short id = (short) ((int) value);
		user.setPrivilegeId(id);
	}
	
	public String getIpAddress()
	{
		// The "NO_IP" address marks a session with no real connection, shown as an NPC.
		if (user.getSession().getAddress().equals("NO_IP"))
			return "--- [npc]";
		else
		{
			// Simple IP
			String clientIp = user.getSession().getFullIpAddress();
			
			// Check if server IP info is also available
			if (user.getSession().getServerAddress() != null)
			{
				// Client and server addresses are shown together when the session has a server
				// address.
				String serverIp = user.getSession().getFullServerIpAddress();
				// "&harr;" is an HTML arrow entity, so this text is meant for HTML display.
				return clientIp + " &harr; " + serverIp;
			}
			else
				return clientIp;
		}
	}
	
	public String getGeolocation()
	{
		// The property is read twice, and if it is missing the text "Not available" is returned.
		if (user.getSession().getSystemProperty("GeoLocation") != null)
		{
			Country country  = (Country) user.getSession().getSystemProperty("GeoLocation");
			return country.getName() + " (" + country.getIsoCode() + ")";
		}
		else
			return "Not available";
	}
	
	public String getBlueBox()
	{
		if (user.getSession().getType() == SessionType.BLUEBOX)
		{
			// Assumes every BLUEBOX session stores its client under "bbClient". A queue of 1 gives
			// "1 message", and 0 or more than 1 take the plural.
			IBBClient bbClient = (IBBClient) user.getSession().getSystemProperty("bbClient");
			return "Active, " + bbClient.getMessageQueueSize() + " message" + (bbClient.getMessageQueueSize() != 1 ? "s" : "") + " in queue"; 
		}
		else
			return "Inactive";
	}
	
	public String getSessionHashId()
	{
		String sessionHashId = user.getSession().getHashId();
		
		// A "---" hash marks an NPC session and gets the suffix.
		if (sessionHashId.equals("---"))
			sessionHashId = sessionHashId + " [npc]";
		
		return sessionHashId;
	}
	
	public String getClientInfo()
	{
		Object info = user.getSession().getSystemProperty("ClientType");
		
		if(info != null)
		{
			// A stored client type wins over the NPC check, so the NPC label shows only when no
			// type is set.
			return info.toString();
		}
		else if (user.isNpc())
			return "--- [npc]";
		else
			return "Unknown";
	}
	
	public String getLoginTime()
	{
		Long loginTime = user.getLoginTime();
		
		Date date = new Date(loginTime);
		// A new formatter is made on each call and uses the JVM's default time zone, with its
		// offset shown at the end.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
		return sdf.format(date);
	}
	
	public String getLastRequestTime()
	{
		Long now = System.currentTimeMillis();
		Long last = user.getLastRequestTime();
		
		// Time since the user's last request, in the same unwrapped-hours format as room uptime.
		Duration duration = Duration.ofMillis(now - last);
		
		return String.format("%02dh %02dm %02ds", duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart());
	}
	
	public List<PlayerIdsByRoom> getPlayerIds()
	{
		Iterator<Map.Entry<Room, Integer>> it = user.getPlayerIds().entrySet().iterator();
		List<PlayerIdsByRoom> list = new ArrayList<PlayerIdsByRoom>();
		
		while (it.hasNext())
		{
			Map.Entry<Room, Integer> pairs = it.next();
			// One entry for each room the user plays in, pairing the room name with the player id.
			list.add(new PlayerIdsByRoom(pairs.getKey().getName(), pairs.getValue()));
		}
		
		return list;
	}
	
	public Object getBuddyProperties()
	{
		return user.getZone().getBuddyListManager().isActive() ? 
				user.getBuddyProperties() : new FakeNullBuddyProperties(); 
	}
	
	public List<Buddy> getBuddyList()
	{
		if (user.getZone().getBuddyListManager().isActive())
		{
			BuddyList list = user.getZone().getBuddyListManager().getBuddyList(user.getName());
			
			// A missing list or missing buddies gives an empty list, the same as an inactive
			// manager.
			if (list != null && list.getBuddies() != null)
				return list.getBuddies();
		}
		
		return new ArrayList<Buddy>();
	}
	
	/**
	 * Display pair of room name and player id built by getPlayerIds.
	 */
	public static final class PlayerIdsByRoom
	{
		public String roomName;
		public int playerId;
		
		public PlayerIdsByRoom(String roomName, int playerId)
		{
			this.roomName = roomName;
			this.playerId = playerId;
		}
	}
}
