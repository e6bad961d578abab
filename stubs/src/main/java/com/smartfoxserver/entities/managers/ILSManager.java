// Stand-in for the host server's licence server client interface.
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.exceptions.SFSException;

public interface ILSManager
{
	Object execute(String command, Object[] params) throws SFSException;
}
