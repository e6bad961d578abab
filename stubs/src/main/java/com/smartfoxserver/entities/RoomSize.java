// Stand-in for the host server's room occupancy figures.
package com.smartfoxserver.entities;

public class RoomSize
{
	private final int userCount;
	private final int spectatorCount;

	public RoomSize(int userCount, int spectatorCount)
	{
		this.userCount = userCount;
		this.spectatorCount = spectatorCount;
	}

	public int getUserCount()
	{
		return userCount;
	}

	public int getSpectatorCount()
	{
		return spectatorCount;
	}

	public int getTotalUsers()
	{
		return userCount + spectatorCount;
	}
}
