// Stand-in for the host server's event: a type and its parameters.
package com.smartfoxserver.core;

import java.util.HashMap;
import java.util.Map;

public class SFSEvent implements ISFSEvent
{
	private final SFSEventType type;
	private final Map<Object, Object> params = new HashMap<>();

	public SFSEvent(SFSEventType type)
	{
		this.type = type;
	}

	public SFSEvent with(Object name, Object value)
	{
		params.put(name, value);
		return this;
	}

	public SFSEventType getType()
	{
		return type;
	}

	public Object getParameter(SFSEventParam name)
	{
		return params.get(name);
	}

	public Object getParameter(SFSEventSysParam name)
	{
		return params.get(name);
	}
}
