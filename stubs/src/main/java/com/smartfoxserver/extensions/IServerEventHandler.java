// Stand-in for the host server's server event handler interface.
package com.smartfoxserver.extensions;

import com.smartfoxserver.core.ISFSEvent;

public interface IServerEventHandler
{
	void handleServerEvent(ISFSEvent event) throws Exception;
}
