// Stand-in for the host server's user variable: a name and a value.
package com.smartfoxserver.entities.variables;

public class SFSUserVariable implements UserVariable
{
	private final String name;
	private final Object value;

	public SFSUserVariable(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}
}
