package com.smartfoxserver.bitswarm.rdp.data;

import java.nio.ByteBuffer;

/**
 * Acknowledges one sequence id. Its body is that id (4 bytes); it has no sequence id of its own.
 */
public class AckPacket
{
	private static final PacketHeader HEADER = new PacketHeader(true, false, false);

	private final int seqId;

	public AckPacket(int seqId)
	{
		this.seqId = seqId;
	}

	public int getSeqId()
	{
		return seqId;
	}

	public PacketHeader getHeader()
	{
		return HEADER;
	}

	public byte[] encode()
	{
		return ByteBuffer.allocate(4).putInt(seqId).array();
	}

	public static AckPacket decode(ByteBuffer buff)
	{
		return new AckPacket(buff.getInt());
	}
}
