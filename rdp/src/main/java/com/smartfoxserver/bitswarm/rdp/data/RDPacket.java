/*
 * Carries one reliable-channel packet between the channel and its transport. The header, fragment
 * header and payload are fixed once built. The sequence id, the peer and the creation time can be
 * set after construction.
 */
package com.smartfoxserver.bitswarm.rdp.data;

/**
 * A packet of the reliable channel: header, optional fragment header, sequence id and payload,
 * plus the peer it goes to or came from.
 */
public class RDPacket
{
	private final PacketHeader header;
	private final FragHeader fragHeader;
	private final byte[] data;
	private int seqId;
	private EndPoint endPoint;
	private long creationTime;

	public RDPacket(PacketHeader header, byte[] data)
	{
		// Leaves the fragment header null and the sequence id 0, so toString prints no fragment
		// part until a fragment header is given through the other constructor.
		this(header, null, 0, data);
	}

	public RDPacket(PacketHeader header, FragHeader fragHeader, int seqId, byte[] data)
	{
		this.header = header;
		this.fragHeader = fragHeader;
		this.seqId = seqId;
		this.data = data;
	}

	public PacketHeader getHeader()
	{
		return header;
	}

	public FragHeader getFragHeader()
	{
		return fragHeader;
	}

	public int getSeqId()
	{
		return seqId;
	}

	public void setSeqId(int seqId)
	{
		this.seqId = seqId;
	}

	public EndPoint getEndPoint()
	{
		return endPoint;
	}

	public void setEndPoint(EndPoint endPoint)
	{
		this.endPoint = endPoint;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDataSize()
	{
		return data.length;
	}

	@Override
	public String toString()
	{
		// Gives "RDPacket #0 (frag 0:0/3), 4 bytes" for a fragment and "RDPacket #3, 4 bytes" for
		// a whole packet, the exact text the buffer dumps in ReliableChannelTest expect.
		return "RDPacket #" + seqId + (fragHeader != null ? " (" + fragHeader + ")" : "") + ", " + data.length + " bytes";
	}
}
