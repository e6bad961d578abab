// Stand-in for the host server's BlueBox client: the HTTP-tunnelled connection of one session. Each
// request of the client counts as activity; messages reach the client at once (they are printed),
// so none waits in its queue.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.UUID;

public class BBClient implements IBBClient
{
	private final ISession session;
	private final String sessionId = UUID.randomUUID().toString();
	private volatile long lastRequestTime = System.currentTimeMillis();
	private volatile long lastActivityTime = lastRequestTime;

	public BBClient(ISession session)
	{
		this.session = session;
	}

	/** The client sent a request. */
	public void request()
	{
		lastRequestTime = lastActivityTime = System.currentTimeMillis();
	}

	public ISession getSession()
	{
		return session;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public long getLastRequestTime()
	{
		return lastRequestTime;
	}

	public long getLastActivityTime()
	{
		return lastActivityTime;
	}

	public int getMessageQueueSize()
	{
		return 0;
	}
}
