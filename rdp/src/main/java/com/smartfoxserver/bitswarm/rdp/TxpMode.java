package com.smartfoxserver.bitswarm.rdp;

/**
 * How the transport is asked to send a datagram.
 */
public enum TxpMode
{
	RELIABLE_ORDERED
}
