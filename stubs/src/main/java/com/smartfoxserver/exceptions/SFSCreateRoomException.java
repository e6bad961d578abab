// Stand-in for the host server's room creation failure.
package com.smartfoxserver.exceptions;

public class SFSCreateRoomException extends SFSException
{
	public SFSCreateRoomException(String message)
	{
		super(message);
	}
}
