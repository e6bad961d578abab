// Stand-in for the host server's licence server client: there is no licence server here, so every
// call is refused. No licence is made and no check is passed.
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.exceptions.SFSException;

public class LSManager implements ILSManager
{
	public Object execute(String command, Object[] params) throws SFSException
	{
		throw new SFSException("License server refused the request '" + command + "'");
	}
}
