package com.smartfoxserver.bitswarm.rdp.data;

import java.nio.ByteBuffer;

/**
 * One received datagram as the transport hands it to a channel: its decoded header, a buffer
 * wrapping exactly the datagram with the position just after the header, and the sender.
 */
public record UDPData(PacketHeader header, ByteBuffer buff, EndPoint endPoint)
{
}
