// Stand-in for the host server's network engine: no sockets here, only the singleton that the admin console exposes.
package com.smartfoxserver.bitswarm.core;

public class BitSwarmEngine
{
	private static final BitSwarmEngine instance = new BitSwarmEngine();

	public static BitSwarmEngine getInstance()
	{
		return instance;
	}
}
