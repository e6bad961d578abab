// Stand-in for the host server's login refusal.
package com.smartfoxserver.exceptions;

public class SFSLoginException extends SFSException
{
	public SFSLoginException(String message, SFSErrorData errorData)
	{
		super(message, errorData);
	}
}
