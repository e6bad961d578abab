// Stand-in for the host server's user variable interface.
package com.smartfoxserver.entities.variables;

public interface UserVariable
{
	String getName();

	Object getValue();
}
