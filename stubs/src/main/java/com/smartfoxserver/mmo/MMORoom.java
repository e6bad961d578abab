// Stand-in for the host server's MMO room.
package com.smartfoxserver.mmo;

import com.smartfoxserver.entities.SFSRoom;

public class MMORoom extends SFSRoom
{
	public MMORoom(String name)
	{
		super(name);
	}
}
