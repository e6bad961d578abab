// Stand-in for the host server's game room.
package com.smartfoxserver.game;

import com.smartfoxserver.entities.SFSRoom;

public class SFSGame extends SFSRoom
{
	public SFSGame(String name)
	{
		super(name);
	}

	@Override
	public boolean isGame()
	{
		return true;
	}
}
