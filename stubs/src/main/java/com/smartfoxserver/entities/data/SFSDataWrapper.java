// Stand-in for the host server's wrapper around a raw value held by a data object.
package com.smartfoxserver.entities.data;

public class SFSDataWrapper
{
	private final Object object;

	SFSDataWrapper(Object object)
	{
		this.object = object;
	}

	public Object getObject()
	{
		return object;
	}
}
