package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.AckPacket;
import com.smartfoxserver.bitswarm.rdp.data.EndPoint;
import com.smartfoxserver.bitswarm.rdp.data.FragHeader;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * Same protocol as ReliableChannel without its own threads. Retransmission and buffer expiry run
 * inside dataReceived on the caller's thread, so neither happens while no datagrams arrive.
 */
public class ReliableChannelV2 extends BaseReliableChannel
{
	/**
	 * Minimum gap in ms between RTX passes. The test is strict, so exactly 20 ms does not trigger
	 * one.
	 */
	private static final int MIN_RTX_PAUSE = 20;
	private final ConcurrentMap<Integer, UnAcked> unAckedById;
	private final LinkedList<Long> lastRTTValues;
	private final Lock rttLock;
	protected int lowestSeqId = 0;
	private final Lock channelLock;
	/**
	 * Only read and written under channelLock.
	 */
	private long lastRtxTime = 0;

	/**
	 * Keeps the list of packets which are out of order and need to be reordered for sequence
	 */
	protected final ConcurrentMap<Integer, RDPacket> packetBuffer;

	/**
	 * FragManager rebuilds packet fragments
	 */
	protected final FragManager fragManager;

	/**
	 * Constructor
	 *
	 * @param transport Parent transport
	 */
	public ReliableChannelV2(ITransport transport)
	{
		super(transport);

		isRTTProvider = true;

		// Init lists and maps
		unAckedById = new ConcurrentHashMap<>();
		packetBuffer = new ConcurrentHashMap<>();
		lastRTTValues = new LinkedList<>();
		fragManager = new FragManager(this);

		rttLock = new ReentrantLock();
		channelLock = new ReentrantLock();
	}

	@Override
	public void destroy()
	{
		// nothing to do
	}

	@Override
	public long getCurrentRTT()
	{
		try
		{
			rttLock.lock();

			if (lastRTTValues.size() == 0) return -1;

			long totRTT = 0;

			for (final Long value : lastRTTValues)
			{
				totRTT += value;
			}

			return (totRTT / lastRTTValues.size());
		}
		finally
		{
			rttLock.unlock();
		}
	}

	@Override
	public void dataReceived(UDPData data)
	{
		try
		{
			channelLock.lock();

			// Process incoming data!
			long now = System.currentTimeMillis();

			// Incoming data goes first, so an ACK in this datagram retires its entry before the
			// RTX pass can resend it.
			processIncomingData(data);

			if (now - lastRtxTime > MIN_RTX_PAUSE)
			{
				processRTX();
				lastRtxTime = now;
			}

			// Runs on every datagram, with the same one-group-per-call limit as the threaded
			// cleaner plus the follow-on drain below.
			packetBufferCleaner();
		}
		finally
		{
			channelLock.unlock();
		}
	}

	private void processIncomingData(final UDPData data)
	{
		transport.addInBytes(data.buff().array().length);
		final ByteBuffer buff = data.buff();

		// Is this an ACK?
		if (data.header().isAck())
		{
			final AckPacket ackPacket = AckPacket.decode(buff);
			ackReceived(ackPacket);
			return;
		}

		if (data.header().isPing())
		{
			if (log.isDebugEnabled())
			{
				log.debug("Handle PING");
			}

			return;
		}

		transport.addInPacket();

		// Extract fragmentation header if present
		FragHeader fragHeader = null;

		if (data.header().isFrag())
		{
			fragHeader = FragHeader.decode(buff);
		}

		// Extract packet Id
		final int seqId = buff.getInt();

		// Read just the internal packet data, we can discard everything else (UDP headers etc...)
		final byte[] packetData = new byte[buff.limit() - buff.position()];
		buff.get(packetData);

		// Create packet and attach the sender information for ACK purposes
		final RDPacket packet = new RDPacket(data.header(), fragHeader, seqId, packetData);
		packet.setEndPoint(data.endPoint());

		// Check if this packet was already processed
		if (packet.getSeqId() < lowestSeqId)
		{
			if (log.isDebugEnabled()) log.debug("Discarding packet with ID: " + packet.getSeqId() + " -- lowest expected is: " + lowestSeqId);

			// Send ACK again, we might have lost the prev ACK
			sendAck(packet.getSeqId(), packet.getEndPoint());
			return;
		}

		// ACK first!
		sendAck(packet.getSeqId(), packet.getEndPoint());

		// Process/reorder this packet
		processIncomingPacket(packet);
	}

	/**
	 * The most important method of this class. Here we check what packets have been received in order and can be forwarded to the user
	 * and what others need to stay in the buffer waiting for previous packets.
	 *
	 * @param packet The received packet
	 */
	private void processIncomingPacket(final RDPacket packet)
	{
		// Example: lowestSeqId 5, buffered {6, 7, 9}, packet 5 arrives: 5, 6 and 7 go out,
		// lowestSeqId becomes 8, and 9 waits.
		if (packet.getSeqId() == lowestSeqId)
		{
			packetBuffer.putIfAbsent(packet.getSeqId(), packet);

			// Reorder
			final List<Integer> orderedKeys = new ArrayList<>(packetBuffer.keySet());
			Collections.sort(orderedKeys);

			int lastId = lowestSeqId - 1;

			for (final int id : orderedKeys)
			{
				if (id - lastId != 1)
				{
					return;
				}

				final RDPacket dispatchable = packetBuffer.remove(id);

				if (dispatchable != null)
				{
					// In we have a FRAG, send it to the FragManager
					if (dispatchable.getHeader().isFrag())
					{
						fragManager.enqueueFrag(dispatchable);
					}
					else
					{

						dispatchPacket(dispatchable);
					}
				}
				else
				{
					log.warn("Unexpected -> Dispatch null packet with ID: " + id);
				}

				lastId = id;
				lowestSeqId++;
			}
		}
		else if (packetBuffer.size() > transport.getCfg().packetBufferSize)
		{
			String errMsg = "Packet buffer overflow (size: " + packetBuffer.size() + ")";

			if (log.isDebugEnabled())
			{
				log.debug(errMsg);
			}

			transport.getReliableErrorCallback().handle(errMsg);
		}
		else // Out of order packet, buffer it
		{
			packetBuffer.putIfAbsent(packet.getSeqId(), packet);

			// Set creation time
			packet.setCreationTime(System.currentTimeMillis());
		}
	}

	/**
	 * ACK handler
	 *
	 * @param packet AckPacket
	 */
	private void ackReceived(final AckPacket packet)
	{
		final long now = System.currentTimeMillis();
		final int ackId = packet.getSeqId();
		final UnAcked unAcked = unAckedById.remove(ackId);

		// Not found, dup packet
		if (unAcked == null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Received ACK for: " + ackId + " -- NotFound");
			}
		}

		// Calculate RTT for this packet
		else
		{
			final long rTripMs = now - unAcked.getTimeStamp();

			try
			{
				rttLock.lock();

				// Cap of 10: drop the oldest at the tail before adding the newest at the head.
				if (lastRTTValues.size() >= 10)
				{
					lastRTTValues.removeLast();
				}

				lastRTTValues.addFirst(rTripMs);
			}
			finally
			{
				rttLock.unlock();
			}
		}
	}

	/**
	 * Send data from packet, fragment it if necessary
	 *
	 * @param packet RDPacket to be sent
	 */
	@Override
	public void sendData(final RDPacket packet)
	{
		// Set packet Id
		packet.setSeqId(nextOutSeqId());

		// Out data too big? Manage fragmentation then
		if (packet.getDataSize() > transport.getCfg().mtu)
		{
			final List<RDPacket> packets = fragManager.generateFrags(packet);
			sendMulti(packets);
		}
		else
		{
			sendSingle(packet);
		}
	}

	/**
	 * Send single UDP packet
	 *
	 * @param packet Packet to be sent
	 */
	private void sendSingle(final RDPacket packet)
	{
		final ByteBuffer buffer = preparePacketForSending(packet);

		// Update stats
		transport.addOutPacket();
		transport.addOutBytes(buffer.array().length);

		// Add to buffer waiting for ack
		addUnAcked(packet);

		transport.getOutgoingDataHandler().handle(buffer.array(), packet.getEndPoint(), TxpMode.RELIABLE_ORDERED);
	}

	/**
	 * Send multiple UDP packet
	 *
	 * @param packets List of packets to send
	 */
	private void sendMulti(final List<RDPacket> packets)
	{
		for (final RDPacket item : packets)
		{
			sendSingle(item);
		}
	}

	/**
	 * Send a single AckPacket
	 *
	 * @param seqId Packet Id to be ACK'ed
	 * @param dest  Packet destination address (used by the sender to target User clients)
	 */
	private void sendAck(final int seqId, final EndPoint dest)
	{
		AckPacket ack = new AckPacket(seqId);
		RDPacket packet = new RDPacket(ack.getHeader(), ack.encode());
		packet.setEndPoint(dest);

		triggerSendEvent(packet);
	}

	/**
	 * Add a packet to the unAcked buffer
	 *
	 * @param packet Packet waiting for an ACK
	 */
	private void addUnAcked(final RDPacket packet)
	{
		if (unAckedById.size() >= transport.getCfg().unACKBufferSize)
		{
			String errMsg = "RTX buffer overflow, size: " + unAckedById.size();

			if (log.isDebugEnabled())
			{
				log.debug(errMsg);
			}

			transport.getReliableErrorCallback().handle(errMsg);
		}
		else
		{
			unAckedById.putIfAbsent(packet.getSeqId(),
				new UnAcked(packet, transport.getCfg().rtxBaseTimeout, transport.getCfg().backOffMultiplier, 3000));
		}
	}

	private void processRTX()
	{
		try
		{
			for (final UnAcked item : unAckedById.values())
			{
				// Check if we should resend this packet
				if (item.isExpired())
				{
					// The count rises before the test. With maxRtxAttempts 3, the first two
					// expiries resend and the third drops the packet.
					item.retryOneMoreTime();

					// Still room for one more try!
					if (item.getRtxCount() < transport.getCfg().maxRtxAttempts)
					{
						if (log.isDebugEnabled()) log.debug("Resending packet #" + item.getPacket().getSeqId());

						// Refresh timestamp
						item.setTimeStamp(System.currentTimeMillis());

						// Send again
						triggerSendEvent(item.getPacket());
					}
					else // Drop packet and trigger error
					{
						unAckedById.remove(item.getPacket().getSeqId());

						if (transport.getCfg().triggerReliableErrors)
						{
							transport.getReliableErrorCallback().handle("Packet has failed all RTX attempts");
						}

						if (log.isDebugEnabled())
						{
							log.debug("Packet has failed all RTX attempts (" + transport.getCfg().maxRtxAttempts + "): " + item.getPacket());
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			log.warn("Exception in RTX Loop", ex);
		}

	}

	/**
	 * Check if a packet from the buffer has expired i.e. has not been dispatched after x milliseconds, so that the buffer queue does not grow infinitely in
	 * case some expected packets are not received (for example when UDP drops datagrams).
	 */
	private void packetBufferCleaner()
	{
		if (packetBuffer.size() > 0)
		{
			// Reorder
			final List<Integer> orderedKeys = new ArrayList<>(packetBuffer.keySet());
			Collections.sort(orderedKeys);

			int keyIndex = 0;
			Integer seqId = orderedKeys.get(keyIndex);
			RDPacket packet = packetBuffer.get(seqId);

			// Check if we have FRAG here
			if (packet.getHeader().isFrag())
			{
				// Get first frag info
				int fragId = packet.getFragHeader().getId();
				short expectedFrags = packet.getFragHeader().getTotFrags();

				// Collect all packets belonging to this fragmentation data
				long highestTimestamp = packet.getCreationTime();
				ArrayList<RDPacket> frags = new ArrayList<>();
				frags.add(packet);

				for (int i = 1; i < orderedKeys.size(); i++)
				{
					Integer nextPacketId = orderedKeys.get(i);
					RDPacket nextFrag = packetBuffer.get(nextPacketId);

					// Same Frag Id? And if so, same fragmentation event?
					if (nextFrag.getHeader().isFrag() && nextFrag.getFragHeader().getId() == fragId)
					{
						frags.add(nextFrag);

						if (nextFrag.getCreationTime() > highestTimestamp)
							highestTimestamp = nextFrag.getCreationTime();
					}
					else
					{
						break;
					}
				}

				// Now verify if this frag has expired
				boolean expired = (System.currentTimeMillis() - highestTimestamp) > transport.getCfg().packetBufferExpiryTime;

				// Incomplete groups are only discarded, and lowestSeqId stays put.
				if (expired)
				{
					removeFromPacketBuffer(frags);

					// Do we have all frag pieces? if yes rebuild, otherwise just discard
					if (frags.size() == expectedFrags)
					{
						if (log.isDebugEnabled())
							log.debug("Dispatching expired fragment from packet buffer. FragId: " + fragId);

						// Rebuild packet and dispatch it, also update the lowestSeqId value
						RDPacket fullPacket = FragManager.rebuildPacket(frags);
						// Example: first fragment 20 with 3 pieces gives 23. Missing ids below 20
						// are abandoned.
						lowestSeqId = seqId + frags.size();
						dispatchPacket(fullPacket, frags.size());
					}
					else if (log.isDebugEnabled())
					{
						log.debug("Removing " + frags.size() + " incomplete frag(s) with id: " + fragId);
					}
				}
			}

			// Proceed with normal packet
			else if (isExpired(packet))
			{
				if (log.isDebugEnabled())
					log.debug("Dispatching expired packet from buffer. Id: " + seqId);

				// Remove packet from buffer
				packetBuffer.remove(seqId);

				// Increase lowest expected sequenceId
				lowestSeqId = seqId + 1;

				// Dispatch
				dispatchPacket(packet);

				// Check if we have more packets waiting
				while (++keyIndex < orderedKeys.size())
				{
					seqId = orderedKeys.get(keyIndex);
					packet = packetBuffer.get(seqId);

					// Sequential packet?
					if (seqId == lowestSeqId && !packet.getHeader().isFrag())
					{
						lowestSeqId++;
						packetBuffer.remove(seqId);
						dispatchPacket(packet);
					}
					else
					{
						break;
					}
				}
			}
		}
	}


	@Override
	public int getPacketBufferSize()
	{
		return packetBuffer.size();
	}

	@Override
	public int getFragBufferSize()
	{
		return fragManager.getFragBufferSize();
	}

	@Override
	public Collection<Integer> getUnAckedIds()
	{
		// Live key view of the concurrent map, not a snapshot.
		return unAckedById.keySet();
	}

	@Override
	public List<String> getBufferDump()
	{
		return packetBuffer.values().stream().map(RDPacket::toString).collect(Collectors.toUnmodifiableList());
	}

	@Override
	public List<String> getUnAckedDump()
	{
		return unAckedById.values().stream().map(UnAcked::toString).collect(Collectors.toUnmodifiableList());
	}

	@Override
	public List<String> getFragBufferDump()
	{

		return fragManager.getFragBufferDump();
	}

	/**
	 * Remove list of packets from main buffer
	 *
	 * @param packets Packets to be removed
	 */
	private void removeFromPacketBuffer(List<RDPacket> packets)
	{
		for (RDPacket item : packets)
		{
			packetBuffer.remove(item.getSeqId());
		}
	}
}
