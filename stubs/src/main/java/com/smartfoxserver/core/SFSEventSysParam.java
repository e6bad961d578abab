// Stand-in for the host server's system event parameter names.
package com.smartfoxserver.core;

public enum SFSEventSysParam
{
	TRACE_MESSAGE_LIST
}
