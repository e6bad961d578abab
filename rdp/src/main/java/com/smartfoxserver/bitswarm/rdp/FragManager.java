package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.FragHeader;
import com.smartfoxserver.bitswarm.rdp.data.PacketHeader;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Splits messages bigger than the MTU into fragments, and joins received fragments back.
 */
class FragManager
{
	private final BaseReliableChannel channel;
	private final AtomicInteger nextFragId = new AtomicInteger();
	/**
	 * Fragments received in order, by group id, until their group is complete.
	 */
	private final Map<Integer, List<RDPacket>> fragBuffer = new LinkedHashMap<>();

	FragManager(BaseReliableChannel channel)
	{
		this.channel = channel;
	}

	/**
	 * The first fragment keeps the packet's sequence id and each further one takes the next, so
	 * a group occupies consecutive ids.
	 */
	List<RDPacket> generateFrags(RDPacket packet)
	{
		int mtu = channel.transport.getCfg().mtu;
		byte[] data = packet.getData();
		short totFrags = (short) ((data.length + mtu - 1) / mtu);
		int fragId = nextFragId.getAndIncrement();
		PacketHeader header = packet.getHeader().withFrag(true);
		List<RDPacket> frags = new ArrayList<>(totFrags);

		for (short i = 0; i < totFrags; i++)
		{
			byte[] chunk = Arrays.copyOfRange(data, i * mtu, Math.min(data.length, (i + 1) * mtu));
			int seqId = i == 0 ? packet.getSeqId() : channel.nextOutSeqId();
			RDPacket frag = new RDPacket(header, new FragHeader(fragId, totFrags, i), seqId, chunk);
			frag.setEndPoint(packet.getEndPoint());
			frags.add(frag);
		}

		return frags;
	}

	/**
	 * Takes fragments in sequence order; the last one of a group dispatches the whole message.
	 */
	synchronized void enqueueFrag(RDPacket frag)
	{
		FragHeader fragHeader = frag.getFragHeader();
		List<RDPacket> frags = fragBuffer.computeIfAbsent(fragHeader.getId(), id -> new ArrayList<>());
		frags.add(frag);

		if (frags.size() == fragHeader.getTotFrags())
		{
			fragBuffer.remove(fragHeader.getId());
			channel.dispatchPacket(rebuildPacket(frags), frags.size());
		}
	}

	/**
	 * Joins the fragments' data in list order into one packet with the first fragment's id.
	 */
	static RDPacket rebuildPacket(List<RDPacket> frags)
	{
		RDPacket first = frags.get(0);
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		for (RDPacket frag : frags)
		{
			data.writeBytes(frag.getData());
		}

		RDPacket packet = new RDPacket(first.getHeader().withFrag(false), null, first.getSeqId(), data.toByteArray());
		packet.setEndPoint(first.getEndPoint());
		return packet;
	}

	synchronized int getFragBufferSize()
	{
		return fragBuffer.values().stream().mapToInt(List::size).sum();
	}

	synchronized List<String> getFragBufferDump()
	{
		return fragBuffer.values().stream().flatMap(List::stream).map(RDPacket::toString).toList();
	}
}
