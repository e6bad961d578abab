/*
 * SQLException subtype that is constructed from either a message or an underlying cause.
 */
package com.smartfoxserver.admin.exceptions;

import java.sql.SQLException;

public class DBSchemaNotFoundException extends SQLException
{
	public DBSchemaNotFoundException(String message)
	{
		super(message);
	}
	
	public DBSchemaNotFoundException(Throwable cause)
	{
		super(cause);
	}
}
