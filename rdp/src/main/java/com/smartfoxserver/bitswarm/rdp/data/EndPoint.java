package com.smartfoxserver.bitswarm.rdp.data;

import java.net.InetSocketAddress;

/**
 * The peer's address, kept on each packet so that ACKs and resends go back to it.
 */
public record EndPoint(InetSocketAddress address)
{
}
