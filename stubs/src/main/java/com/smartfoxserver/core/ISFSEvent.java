// Stand-in for the host server's event interface.
package com.smartfoxserver.core;

public interface ISFSEvent
{
	SFSEventType getType();

	Object getParameter(SFSEventParam name);

	Object getParameter(SFSEventSysParam name);
}
