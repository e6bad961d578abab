// Stand-in for the host server's client request handler base class.
package com.smartfoxserver.extensions;

import com.smartfoxserver.api.ISFSApi;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSObject;

public abstract class BaseClientRequestHandler
{
	private SFSExtension parentExtension;

	public abstract void handleClientRequest(User sender, ISFSObject params, TransportType txType);

	public SFSExtension getParentExtension()
	{
		return parentExtension;
	}

	public void setParentExtension(SFSExtension parentExtension)
	{
		this.parentExtension = parentExtension;
	}

	public ISFSApi getApi()
	{
		return parentExtension.sfsApi;
	}

	public void trace(ExtensionLogLevel level, Object... args)
	{
		parentExtension.trace(level, args);
	}
}
