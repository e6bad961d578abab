// Stand-in for the host server's server event handler base class.
package com.smartfoxserver.extensions;

import com.smartfoxserver.api.ISFSApi;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSObject;

import java.util.List;

public abstract class BaseServerEventHandler implements IServerEventHandler
{
	private SFSExtension parentExtension;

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

	public void send(String cmd, ISFSObject params, List<User> recipients)
	{
		parentExtension.send(cmd, params, recipients);
	}

	public void trace(ExtensionLogLevel level, Object... args)
	{
		parentExtension.trace(level, args);
	}
}
