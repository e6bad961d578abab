// Stand-in for the host server's event types.
package com.smartfoxserver.core;

public enum SFSEventType
{
	USER_LOGIN, USER_JOIN_ZONE, USER_LOGOUT, FILE_UPLOAD, __TRACE_MESSAGE, SESSION_ADDED, ROOM_ADDED, ROOM_REMOVED, USER_JOIN_ROOM, EXTENSION_EXCEPTION
}
