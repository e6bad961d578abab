// Stand-in for the host server's unchecked exception.
package com.smartfoxserver.exceptions;

public class SFSRuntimeException extends RuntimeException
{
	public SFSRuntimeException(String message)
	{
		super(message);
	}
}
