// Stand-in for the host server's network engine: it only hands out the server's session manager.
package com.smartfoxserver.bitswarm.core;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.SessionManager;

public class BitSwarmEngine
{
	private static final BitSwarmEngine instance = new BitSwarmEngine();

	public static BitSwarmEngine getInstance()
	{
		return instance;
	}

	public SessionManager getSessionManager()
	{
		return SmartFoxServer.getInstance().getSessionManager();
	}
}
