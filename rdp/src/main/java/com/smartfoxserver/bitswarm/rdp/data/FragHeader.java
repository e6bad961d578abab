package com.smartfoxserver.bitswarm.rdp.data;

import java.nio.ByteBuffer;

/**
 * Sent between the packet header and the sequence id of each fragment: the group id shared by
 * all fragments of one message, their count and this fragment's index (8 bytes).
 */
public class FragHeader
{
	public static final int SIZE = 8;

	private final int id;
	private final short totFrags;
	private final short index;

	public FragHeader(int id, short totFrags, short index)
	{
		this.id = id;
		this.totFrags = totFrags;
		this.index = index;
	}

	public int getId()
	{
		return id;
	}

	public short getTotFrags()
	{
		return totFrags;
	}

	public void encode(ByteBuffer buff)
	{
		buff.putInt(id).putShort(totFrags).putShort(index);
	}

	public static FragHeader decode(ByteBuffer buff)
	{
		return new FragHeader(buff.getInt(), buff.getShort(), buff.getShort());
	}

	@Override
	public String toString()
	{
		return "frag " + id + ":" + index + "/" + totFrags;
	}
}
