// Stand-in for the host server's checked exception.
package com.smartfoxserver.exceptions;

public class SFSException extends Exception
{
	private SFSErrorData errorData;

	public SFSException(String message)
	{
		super(message);
	}

	public SFSException(Exception cause)
	{
		super(cause);
	}

	public SFSException(String message, SFSErrorData errorData)
	{
		super(message);
		this.errorData = errorData;
	}

	public SFSErrorData getErrorData()
	{
		return errorData;
	}
}
