// Stand-in for the host server's client session interface.
package com.smartfoxserver.bitswarm.sessions;

public interface ISession
{
	int getServerPort();

	String getAddress();

	Object getSystemProperty(String key);

	IPacketQueue getPacketOutQueue();

	long getWrittenTcpBytes();

	long getReadTcpBytes();

	long getTcpDroppedPackets();

	long getWrittenUdpBytes();

	long getReadUdpBytes();

	long getUdpDroppedPackets();

	long getWrittenBytes();

	long getReadBytes();

	String getFullIpAddress();

	String getServerAddress();

	String getFullServerIpAddress();

	SessionType getType();

	String getHashId();
}
