package com.smartfoxserver.admin.binding.analyzer;

/**
 * A descriptor expression that cannot be parsed or bound to its object.
 */
public class ExpressionException extends Exception
{
	public ExpressionException(String message)
	{
		super(message);
	}

	public ExpressionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
