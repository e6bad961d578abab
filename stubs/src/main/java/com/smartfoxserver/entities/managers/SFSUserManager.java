// Stand-in for the host server's user manager: every logged-in user, by name and by session.
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.User;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SFSUserManager
{
	private final Map<String, User> users = new ConcurrentHashMap<>();
	private int highestCCU;

	public void addUser(User user)
	{
		users.put(user.getName(), user);
		highestCCU = Math.max(highestCCU, users.size());
	}

	public void removeUser(User user)
	{
		users.remove(user.getName());
	}

	public User getUserByName(String name)
	{
		return users.get(name);
	}

	public User getUserBySession(ISession session)
	{
		return users.values().stream().filter(u -> u.getSession() == session).findFirst().orElse(null);
	}

	public Collection<User> getAllUsers()
	{
		return users.values();
	}

	public int getUserCount()
	{
		return users.size();
	}

	public int getHighestCCU()
	{
		return highestCCU;
	}
}
