// Stand-in for the host server's default permission profiles.
package com.smartfoxserver.security;

public enum DefaultPermissionProfile
{
	GUEST, STANDARD, MODERATOR, ADMINISTRATOR;

	public short getId()
	{
		return (short) ordinal();
	}
}
