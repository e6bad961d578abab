// Stand-in for the host server's BlueBox connection manager interface.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import java.util.List;

public interface IBBConnectionManager
{
	List<IBBClient> getAllClients();
}
