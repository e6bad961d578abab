// Stand-in for the host server's session manager: the sessions of the logged-in clients and the highest number
// of them at once since the start.
package com.smartfoxserver.bitswarm.sessions;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager
{
	private final Set<ISession> sessions = ConcurrentHashMap.newKeySet();
	private int highestCCS;

	public synchronized void addSession(ISession session)
	{
		sessions.add(session);
		highestCCS = Math.max(highestCCS, sessions.size());
	}

	public void removeSession(ISession session)
	{
		sessions.remove(session);
	}

	public Collection<ISession> getSessionList()
	{
		return sessions;
	}

	public int getHighestCCS()
	{
		return highestCCS;
	}
}
