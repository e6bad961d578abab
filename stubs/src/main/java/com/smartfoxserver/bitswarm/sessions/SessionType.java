// Stand-in for the host server's session kinds.
package com.smartfoxserver.bitswarm.sessions;

public enum SessionType
{
	DEFAULT, WEBSOCKET, BLUEBOX, VOIDCHANNEL
}
