// Stand-in for the host server's BlueBox (HTTP tunnel) client interface.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.ISession;

public interface IBBClient
{
	ISession getSession();

	String getSessionId();

	long getLastRequestTime();

	long getLastActivityTime();

	int getMessageQueueSize();
}
