// Stand-in for the host server's room auto-removal modes.
package com.smartfoxserver.entities;

public enum SFSRoomRemoveMode
{
	DEFAULT, WHEN_EMPTY, NEVER_REMOVE
}
