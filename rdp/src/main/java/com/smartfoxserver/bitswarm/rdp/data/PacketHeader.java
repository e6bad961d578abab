package com.smartfoxserver.bitswarm.rdp.data;

import java.nio.ByteBuffer;

/**
 * First byte of every datagram of the reliable channel: one flag bit each for ACK, PING and
 * FRAG. A plain data packet has none set.
 */
public record PacketHeader(boolean isAck, boolean isPing, boolean isFrag)
{
	public static final int SIZE = 1;

	private static final int ACK = 1;
	private static final int PING = 2;
	private static final int FRAG = 4;

	public PacketHeader withFrag(boolean frag)
	{
		return new PacketHeader(isAck, isPing, frag);
	}

	public void encode(ByteBuffer buff)
	{
		buff.put((byte) ((isAck ? ACK : 0) | (isPing ? PING : 0) | (isFrag ? FRAG : 0)));
	}

	/**
	 * Reads the flag byte and leaves the position just after it.
	 */
	public static PacketHeader decode(ByteBuffer buff)
	{
		int flags = buff.get();
		return new PacketHeader((flags & ACK) != 0, (flags & PING) != 0, (flags & FRAG) != 0);
	}
}
