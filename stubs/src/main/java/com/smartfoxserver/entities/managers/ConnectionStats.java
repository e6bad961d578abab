// Stand-in for the host server's connection counters: how many sessions or users there are, by kind of connection.
package com.smartfoxserver.entities.managers;

public class ConnectionStats
{
	private final int tcpCount;
	private final int webSocketCount;
	private final int httpCount;
	private final int npcCount;

	public ConnectionStats(int tcpCount, int webSocketCount, int httpCount, int npcCount)
	{
		this.tcpCount = tcpCount;
		this.webSocketCount = webSocketCount;
		this.httpCount = httpCount;
		this.npcCount = npcCount;
	}

	public int getTotal()
	{
		return tcpCount + webSocketCount + httpCount + npcCount;
	}

	public int getTcpCount()
	{
		return tcpCount;
	}

	public int getWebSocketCount()
	{
		return webSocketCount;
	}

	public int getHttpCount()
	{
		return httpCount;
	}

	public int getNpcCount()
	{
		return npcCount;
	}
}
