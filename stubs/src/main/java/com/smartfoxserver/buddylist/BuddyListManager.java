// Stand-in for the host server's buddy list manager of a zone: on when the zone's buddy list settings say so; each user's list in memory.
package com.smartfoxserver.buddylist;

import com.smartfoxserver.config.ZoneSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BuddyListManager
{
	private final ZoneSettings.BuddyListSettings settings;
	private final Map<String, BuddyList> buddyLists = new ConcurrentHashMap<>();

	public BuddyListManager(ZoneSettings.BuddyListSettings settings)
	{
		this.settings = settings;
	}

	public boolean isActive()
	{
		return settings.isActive;
	}

	// A user's list starts empty
	public BuddyList getBuddyList(String ownerName)
	{
		return buddyLists.computeIfAbsent(ownerName, name -> new BuddyList());
	}
}
