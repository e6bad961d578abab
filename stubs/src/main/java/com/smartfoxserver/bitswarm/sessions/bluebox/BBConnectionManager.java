// Stand-in for the host server's BlueBox connection manager: it holds every BlueBox client that has
// connected. A client stays connected after its user logs out.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BBConnectionManager implements IBBConnectionManager
{
	private final List<IBBClient> clients = new CopyOnWriteArrayList<>();

	/** A client connects through the web server for the session. */
	public BBClient connect(ISession session)
	{
		BBClient client = new BBClient(session);
		clients.add(client);
		return client;
	}

	public List<IBBClient> getAllClients()
	{
		return clients;
	}
}
