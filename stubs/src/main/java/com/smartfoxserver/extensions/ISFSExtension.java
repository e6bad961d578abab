// Stand-in for the host server's extension interface.
package com.smartfoxserver.extensions;

public interface ISFSExtension
{
	String getName();
}
