// Stand-in for the host server's BlueBox (HTTP tunnel) client of a session.
package com.smartfoxserver.bitswarm.sessions.bluebox;

public interface IBBClient
{
	int getMessageQueueSize();
}
