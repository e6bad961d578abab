package com.smartfoxserver.admin.exceptions;

/**
 * Can be used every time there's an invalid request/procedure detected
 */
public class IllegalRequestException extends RuntimeException
{
	private static final long serialVersionUID = -7804270959004520363L;

	public IllegalRequestException(String message)
	{
		super(message);
	}
}
