// Stand-in for the host server's transport type of a client request.
package com.smartfoxserver.bitswarm.data;

public enum TransportType
{
	TCP, UDP
}
