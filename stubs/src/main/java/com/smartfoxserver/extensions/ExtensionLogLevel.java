// Stand-in for the host server's extension log levels.
package com.smartfoxserver.extensions;

public enum ExtensionLogLevel
{
	DEBUG, INFO, WARN, ERROR
}
