// Stand-in for the host server's event parameter names.
package com.smartfoxserver.core;

public enum SFSEventParam
{
	USER, ZONE, LOGIN_NAME, LOGIN_PASSWORD, SESSION, LOGIN_IN_DATA, LOGIN_OUT_DATA, UPLOAD_FILE_LIST, UPLOAD_HTTP_PARAMS, ROOM, EXCEPTION
}
