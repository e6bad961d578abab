// Stand-in for the host server's room change failure.
package com.smartfoxserver.exceptions;

public class SFSRoomException extends SFSException
{
	public SFSRoomException(String message)
	{
		super(message);
	}
}
