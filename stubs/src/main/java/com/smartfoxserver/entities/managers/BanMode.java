// Stand-in for the host server's ban modes.
package com.smartfoxserver.entities.managers;

public enum BanMode
{
	BY_NAME, BY_ADDRESS;

	public static BanMode fromString(String mode)
	{
		return valueOf(mode.toUpperCase());
	}
}
