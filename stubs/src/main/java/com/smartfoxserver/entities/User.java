// Stand-in for the host server's user interface.
package com.smartfoxserver.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.Map;

public interface User
{
	int getId();

	String getName();

	ISession getSession();

	boolean isNpc();

	void setPrivilegeId(Short id);

	long getLoginTime();

	long getLastRequestTime();

	Map<Room, Integer> getPlayerIds();

	Zone getZone();

	Object getBuddyProperties();

	boolean containsProperty(String key);

	Object getProperty(String key);

	void setProperty(String key, Object value);
}
