// Stand-in for the host server's buddy list of one user, in memory.
package com.smartfoxserver.buddylist;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuddyList
{
	private final List<Buddy> buddies = new CopyOnWriteArrayList<>();

	public List<Buddy> getBuddies()
	{
		return buddies;
	}
}
