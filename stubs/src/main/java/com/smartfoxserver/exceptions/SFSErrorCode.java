// Stand-in for the host server's error codes.
package com.smartfoxserver.exceptions;

public enum SFSErrorCode
{
	GENERIC_ERROR
}
