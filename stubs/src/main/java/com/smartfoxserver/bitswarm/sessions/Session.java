// Stand-in for the host server's client session: no socket, only the session's data and counters.
package com.smartfoxserver.bitswarm.sessions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Session implements ISession
{
	public static final String SERVER_ADDRESS = "127.0.0.1";
	public static final int SERVER_PORT = 9933;

	private final SessionType type;
	private final String address;
	private final String hashId;
	private final Map<String, Object> systemProperties = new ConcurrentHashMap<>();
	private final IPacketQueue packetOutQueue = () -> 0f;
	public long writtenTcpBytes, readTcpBytes;

	public Session(SessionType type, String address)
	{
		this.type = type;
		// An NPC's session has no connection: it reports "NO_IP" and the hash id "---"
		this.address = type == SessionType.VOIDCHANNEL ? "NO_IP" : address;
		this.hashId = type == SessionType.VOIDCHANNEL ? "---" : UUID.randomUUID().toString().replace("-", "");
	}

	public void setSystemProperty(String key, Object value)
	{
		systemProperties.put(key, value);
	}

	public Object getSystemProperty(String key)
	{
		return systemProperties.get(key);
	}

	public int getServerPort()
	{
		// Always 9933 here, unlike SmartFoxServer, which gives the port the client actually
		// connected to.
		return SERVER_PORT;
	}

	public String getAddress()
	{
		return address;
	}

	public IPacketQueue getPacketOutQueue()
	{
		return packetOutQueue;
	}

	public long getWrittenTcpBytes()
	{
		return writtenTcpBytes;
	}

	public long getReadTcpBytes()
	{
		return readTcpBytes;
	}

	/**
	 * Dropped-packet and UDP counters are fixed at zero in this stub, while a real session counts
	 * them.
	 */
	public long getTcpDroppedPackets()
	{
		return 0;
	}

	public long getWrittenUdpBytes()
	{
		return 0;
	}

	public long getReadUdpBytes()
	{
		return 0;
	}

	public long getUdpDroppedPackets()
	{
		return 0;
	}

	// The older form of the counters: TCP and UDP together
	public long getWrittenBytes()
	{
		return getWrittenTcpBytes() + getWrittenUdpBytes();
	}

	public long getReadBytes()
	{
		return getReadTcpBytes() + getReadUdpBytes();
	}

	public String getFullIpAddress()
	{
		return address + ":" + (49152 + (hashId.hashCode() & 0x3fff));
	}

	public String getServerAddress()
	{
		return SERVER_ADDRESS;
	}

	public String getFullServerIpAddress()
	{
		return SERVER_ADDRESS + ":" + SERVER_PORT;
	}

	public SessionType getType()
	{
		return type;
	}

	public String getHashId()
	{
		return hashId;
	}
}
