/*
 * Checked exception thrown when an object-valued item inside a setting list cannot be built.
 */
package com.smartfoxserver.admin.configurator;

public class SettingListItemException extends Exception
{
	public SettingListItemException()
	{
		super();
	}
	
	public SettingListItemException(String message)
	{
		super(message);
	}
}
