// Stand-in for the host server's statistics: counts the sessions and users by kind of connection, and the bytes
// and messages of the requests received and of the messages sent to clients (one message is one packet). It has
// no sockets and no UDP, so nothing travels over UDP and no packet is ever dropped.
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.User;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLongArray;

public class SFSStatsManager implements IStatsManager
{
	private static final int TCP = 0, UDP = 1, WS = 2, BB = 3;

	private final AtomicLongArray inBytes = new AtomicLongArray(4);
	private final AtomicLongArray outBytes = new AtomicLongArray(4);
	private final AtomicLongArray inPackets = new AtomicLongArray(4);
	private final AtomicLongArray outPackets = new AtomicLongArray(4);

	/** Counts one message of that many bytes received from (in) or sent to the session; NPC sessions have no connection. */
	public void count(ISession session, long bytes, boolean in)
	{
		int kind = switch (session.getType())
		{
			case DEFAULT -> TCP;
			case WEBSOCKET -> WS;
			case BLUEBOX -> BB;
			case VOIDCHANNEL -> -1;
		};

		if (kind >= 0)
		{
			(in ? inBytes : outBytes).addAndGet(kind, bytes);
			(in ? inPackets : outPackets).incrementAndGet(kind);
		}
	}

	private static ConnectionStats stats(Collection<ISession> sessions)
	{
		// In SessionType's order: DEFAULT (tcp), WEBSOCKET, BLUEBOX (http), VOIDCHANNEL (npc)
		int[] counts = new int[4];
		for (ISession session : sessions)
			counts[session.getType().ordinal()]++;

		return new ConnectionStats(counts[0], counts[1], counts[2], counts[3]);
	}

	private static long sum(AtomicLongArray counters)
	{
		return counters.get(TCP) + counters.get(UDP) + counters.get(WS) + counters.get(BB);
	}

	public ConnectionStats getSessionStats()
	{
		return stats(SmartFoxServer.getInstance().getSessionManager().getSessionList());
	}

	public ConnectionStats getUserStats()
	{
		return stats(SmartFoxServer.getInstance().getUserManager().getAllUsers().stream().map(User::getSession).toList());
	}

	public long getTotalInBytes()
	{
		return sum(inBytes);
	}

	public long getTotalTcpInBytes()
	{
		return inBytes.get(TCP);
	}

	public long getTotalUdpInBytes()
	{
		return inBytes.get(UDP);
	}

	public long getTotalWsInBytes()
	{
		return inBytes.get(WS);
	}

	public long getTotalBbInBytes()
	{
		return inBytes.get(BB);
	}

	public long getTotalOutBytes()
	{
		return sum(outBytes);
	}

	public long getTotalTcpOutBytes()
	{
		return outBytes.get(TCP);
	}

	public long getTotalUdpOutBytes()
	{
		return outBytes.get(UDP);
	}

	public long getTotalWsOutBytes()
	{
		return outBytes.get(WS);
	}

	public long getTotalBbOutBytes()
	{
		return outBytes.get(BB);
	}

	public long getTotalInPackets()
	{
		return sum(inPackets);
	}

	public long getTotalTcpInPackets()
	{
		return inPackets.get(TCP);
	}

	public long getTotalUdpInPackets()
	{
		return inPackets.get(UDP);
	}

	public long getTotalWsInPackets()
	{
		return inPackets.get(WS);
	}

	public long getTotalBbInPackets()
	{
		return inPackets.get(BB);
	}

	public long getTotalOutPackets()
	{
		return sum(outPackets);
	}

	public long getTotalTcpOutPackets()
	{
		return outPackets.get(TCP);
	}

	public long getTotalUdpOutPackets()
	{
		return outPackets.get(UDP);
	}

	public long getTotalWsOutPackets()
	{
		return outPackets.get(WS);
	}

	public long getTotalBbOutPackets()
	{
		return outPackets.get(BB);
	}

	public long getTotalOutgoingDroppedPackets()
	{
		return 0;
	}

	public long getTotalIncomingDroppedPackets()
	{
		return 0;
	}
}
