package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.FragHeader;
import com.smartfoxserver.bitswarm.rdp.data.PacketHeader;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What both reliable channels share: outgoing sequence ids, the datagram layout, sending
 * through the transport and handing received messages to it.
 * <pre>
 * data: [header][frag header, if header.isFrag()][int seqId][payload]
 * ACK:  [header][int acked seqId]
 * </pre>
 */
public abstract class BaseReliableChannel
{
	/**
	 * Unbounded: each ReliableChannel keeps two of its tasks running until it is destroyed.
	 */
	private static final Executor threadPool = Executors.newVirtualThreadPerTaskExecutor();

	protected final ITransport transport;
	protected Logger log;
	protected boolean isRTTProvider;
	private final AtomicInteger outSeqId = new AtomicInteger();

	protected BaseReliableChannel(ITransport transport)
	{
		this.transport = transport;
		this.log = LoggerFactory.getLogger(getClass());
	}

	protected Executor getThreadPool()
	{
		return threadPool;
	}

	/**
	 * 0, 1, 2...: the receiver expects 0 first.
	 */
	protected int nextOutSeqId()
	{
		return outSeqId.getAndIncrement();
	}

	/**
	 * The datagram for a packet, in an array of exactly its size.
	 */
	protected ByteBuffer preparePacketForSending(RDPacket packet)
	{
		PacketHeader header = packet.getHeader();
		FragHeader fragHeader = header.isFrag() ? packet.getFragHeader() : null;
		int size = PacketHeader.SIZE + (fragHeader != null ? FragHeader.SIZE : 0) + (header.isAck() ? 0 : 4) + packet.getDataSize();
		ByteBuffer buff = ByteBuffer.allocate(size);
		header.encode(buff);

		if (fragHeader != null)
			fragHeader.encode(buff);

		if (!header.isAck())
			buff.putInt(packet.getSeqId());

		buff.put(packet.getData());
		return buff;
	}

	/**
	 * Sends an ACK or a resend; neither is counted as an outgoing packet.
	 */
	protected void triggerSendEvent(RDPacket packet)
	{
		byte[] datagram = preparePacketForSending(packet).array();
		transport.addOutBytes(datagram.length);
		transport.getOutgoingDataHandler().handle(datagram, packet.getEndPoint(), TxpMode.RELIABLE_ORDERED);
	}

	protected void dispatchPacket(RDPacket packet)
	{
		dispatchPacket(packet, 1);
	}

	/**
	 * Hands a whole message to the transport.
	 *
	 * @param fragCount Number of datagrams the message came in
	 */
	protected void dispatchPacket(RDPacket packet, int fragCount)
	{
		if (log.isDebugEnabled())
			log.debug("Dispatching packet #" + packet.getSeqId() + " from " + fragCount + " datagram(s)");

		transport.getIncomingDataHandler().handle(packet.getData(), packet.getEndPoint());
	}

	/**
	 * Whether a buffered packet has waited longer than packetBufferExpiryTime.
	 */
	protected boolean isExpired(RDPacket packet)
	{
		return System.currentTimeMillis() - packet.getCreationTime() > transport.getCfg().packetBufferExpiryTime;
	}

	public abstract void destroy();

	/**
	 * Mean round trip time in ms, or -1 before any was measured.
	 */
	public abstract long getCurrentRTT();

	public abstract void dataReceived(UDPData data);

	public abstract void sendData(RDPacket packet);

	public abstract int getPacketBufferSize();

	public abstract int getFragBufferSize();

	public abstract Collection<Integer> getUnAckedIds();

	public abstract List<String> getBufferDump();

	public abstract List<String> getUnAckedDump();

	public abstract List<String> getFragBufferDump();
}
