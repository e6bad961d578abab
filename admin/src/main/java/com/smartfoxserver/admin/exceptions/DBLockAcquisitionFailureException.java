/*
 * SQLException subtype constructed only from an underlying cause.
 */
package com.smartfoxserver.admin.exceptions;

import java.sql.SQLException;

public class DBLockAcquisitionFailureException extends SQLException
{
	public DBLockAcquisitionFailureException(Throwable cause)
	{
		super(cause);
	}
}
