/*
 * Checked exception thrown when a dotted setting name cannot be resolved or written.
 */
package com.smartfoxserver.admin.configurator;

public class SettingUpdateException extends Exception
{
	public SettingUpdateException()
	{
		super();
	}
	
	public SettingUpdateException(String message)
	{
		super(message);
	}
}
