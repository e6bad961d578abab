// Stand-in for the host server's room flags.
package com.smartfoxserver.entities;

public enum SFSRoomSettings
{
	USER_ENTER_EVENT, USER_EXIT_EVENT, USER_COUNT_CHANGE_EVENT, USER_VARIABLES_UPDATE_EVENT, PUBLIC_MESSAGES
}
