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
 * A reliable communication channel implementation that runs two internal threads:
 * <pre>
 * 1- RTX Thread: checks if packets need to be re-sent as no ACK was received during the expected time limit
 * 2- Packet Buffer Cleaner Thread: forces the processing of packets sitting in the out-of-order buffer if they have expired
 * </pre>
 *
 * The RoundTripTime (RTT) is calculated as the average of the last 10 measured values.
 */
public class ReliableChannel extends BaseReliableChannel
{
	/**
	 * Volatile so the two pool threads launched in the constructor see the false written by
	 * destroy() and leave their loops.
	 */
	private volatile boolean running;

	/**
	 * Retransmission thread pause. Default = every 50 milliseconds the RTX thread will check if packets should be retransmitted
	 */
	private static final int RTX_LOOP_PAUSE = 50;

	/**
	 * Packet buffer cleaner thread pause.
	 */
	private static final int BUFFER_CLEANER_LOOP_PAUSE = 16;

	/**
	 * Next sequence id expected from the peer. Lower ids were already dispatched or skipped and
	 * are dropped on arrival. Both dataReceived and the cleaner thread advance it, each under
	 * channelLock.
	 */
	protected int lowestSeqId;

	/**
	 * Keeps the list of packets which are out of order and need to be reordered for sequence
	 */
	protected final ConcurrentMap<Integer, RDPacket> packetBuffer;

	/**
	 * Sent packets still awaiting an ACK, keyed by sequence id. The RTX thread reads it without
	 * channelLock, so it must stay a concurrent map.
	 */
	private final ConcurrentMap<Integer, UnAcked> unAckedById;

	/**
	 * FragManager rebuilds packet fragments
	 */
	protected final FragManager fragManager;
	/**
	 * Newest RTT sample first, at most 10 entries, guarded by rttLock.
	 */
	private final LinkedList<Long> lastRTTValues;
	private final Lock rttLock;
	/**
	 * Serializes dataReceived against the buffer cleaner thread, since both read and move
	 * lowestSeqId and packetBuffer.
	 */
	private final Lock channelLock;

	/**
	 * Constructor
	 *
	 * @param transport Parent transport
	 */
	public ReliableChannel(ITransport transport)
	{
		super(transport);

		running = true;
		lowestSeqId = 0;
		isRTTProvider = true;

		// Init lists and maps
		unAckedById = new ConcurrentHashMap<>();
		packetBuffer = new ConcurrentHashMap<>();
		lastRTTValues = new LinkedList<>();

		rttLock = new ReentrantLock();
		channelLock = new ReentrantLock();

		// Launch Resend mechanism and input packet processor
		getThreadPool().execute(this::rtxLoop);
		// Neither loop reads fragManager, so assigning it after the threads start is enough.
		getThreadPool().execute(this::packetBufferCleaner);

		fragManager = new FragManager(this);
	}

	/**
	 * Destroy channel, stop the internal loops
	 */
	@Override
	public void destroy()
	{
		// Each loop tests the flag once per pass, so it stops after its current pause: up to 50 ms
		// for RTX, about 16 ms for the cleaner.
		running = false;
	}

	/**
	 * Integer mean of the stored samples in ms, or -1 before any ACK has been timed. Example:
	 * samples 30, 41 and 52 give 123 / 3 = 41.
	 */
	@Override
	public long getCurrentRTT()
	{
		try
		{
			rttLock.lock();

			if (lastRTTValues.size() == 0)
				return -1;

			long totRTT = 0;

			for (Long value : lastRTTValues)
			{
				totRTT += value;
			}

			return totRTT / lastRTTValues.size();
		}
		finally
		{
			rttLock.unlock();
		}
	}

	@Override
	public void dataReceived(final UDPData data)
	{
		try
		{
			channelLock.lock();
			transport.addInBytes(data.buff().array().length);
			final ByteBuffer buff = data.buff();

			// Is this an ACK?
			if (data.header().isAck())
			{
				// ACKs are not counted as incoming packets and are never acknowledged themselves.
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
				// The frag header precedes the sequence id, and every read moves the buffer
				// position, so this order must match the sender's layout.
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

			// ACK first!
			sendAck(packet.getSeqId(), packet.getEndPoint());

			// The ACK above also goes out for ids below lowestSeqId, so a duplicate caused by a
			// lost ACK still stops the sender's retries.
			if (packet.getSeqId() < lowestSeqId)
			{
				if (log.isDebugEnabled())
					log.debug("Discarding packet with ID: " + packet.getSeqId() + " -- lowest expected is: " + lowestSeqId);

				return;
			}

			// Process the reordering and the ACK mechanism
			processIncomingPacket(packet);
		}
		finally
		{
			channelLock.unlock();
		}
	}

	/**
	 * The most important method of this class. Here we check what packets have been received in order and can be forwarded to the user
	 * and what others need to stay in the buffer waiting for previous packets.
	 *
	 * @param packet The received packet
	 */
	private void processIncomingPacket(final RDPacket packet)
	{
		// Only the expected id triggers dispatch. It then drains the buffer in ascending order up
		// to the first gap. Example: lowestSeqId 5, buffered {6, 7, 9}, packet 5 arrives: 5, 6 and
		// 7 go out, lowestSeqId becomes 8, and 9 waits.
		if (packet.getSeqId() == lowestSeqId)
		{
			packetBuffer.putIfAbsent(packet.getSeqId(), packet);

			// Reorder
			final List<Integer> orderedKeys = new ArrayList<>(packetBuffer.keySet());
			Collections.sort(orderedKeys);

			int lastId = lowestSeqId - 1;

			for (final int id : orderedKeys)
			{
				// First gap ends the drain. Later ids wait for the missing packet or for the
				// cleaner's expiry.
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
						// Fragments leave one by one in sequence order, and FragManager
						// reassembles them.
						fragManager.enqueueFrag(dispatchable);
					}
					else
					{
						dispatchPacket(dispatchable);
					}
				}
				else
				{
					log.warn("Unexpected: dispatch null packet? ID: " + id);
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
			// Only buffered packets get a creation time, and the cleaner measures expiry from it.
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
		// Removing both finds and retires the entry, so a duplicate ACK adds no RTT sample.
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
			// The RTX loop resets the timestamp on every resend, so a retransmitted packet's
			// sample covers only its last attempt.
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

		// Registered before hand-off, so an ACK arriving quickly finds its entry. If the unacked
		// buffer was full, the packet still goes out once but is never retransmitted.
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

		// ACKs bypass addUnAcked, so they are never retransmitted.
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
			unAckedById.putIfAbsent(
				packet.getSeqId(),
				new UnAcked(packet, transport.getCfg().rtxBaseTimeout, transport.getCfg().backOffMultiplier, 3000));
		}
	}

	/**
	 * Runs every X milliseconds and checks if any packet still waiting for acknowledgement has expired.
	 * If so the packet will be send again at if the max number of attempts has not been reached yet.
	 */
	private void rtxLoop()
	{
		while (running)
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
							if (log.isDebugEnabled())
							{
								log.debug("Resending packet #" + item.getPacket().getSeqId());
							}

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

				// An exception skips this pause, so the next pass starts at once.
				Thread.sleep(RTX_LOOP_PAUSE);
			}
			catch (Exception ex)
			{
				log.warn("Exception in RTX Loop", ex);
			}
		}
	}

	/**
	 * This method runs approx. once every 16 milliseconds to check if a packet in the buffer has expired i.e. has not been dispatch after x milliseconds,
	 * so that the buffer queue does not grow infinitely in case some expected packets are not received (for example when UDP drops datagrams).
	 */
	private void packetBufferCleaner()
	{
		while (running)
		{
			try
			{
				// Holding channelLock keeps dataReceived from changing lowestSeqId or packetBuffer
				// mid-pass.
				channelLock.lock();

				if (packetBuffer.size() > 0)
				{
					// Reorder
					final List<Integer> orderedKeys = new ArrayList<>(packetBuffer.keySet());
					Collections.sort(orderedKeys);

					// Only the lowest buffered id is examined, so at most one packet or fragment
					// group leaves per pass.
					Integer seqId = orderedKeys.get(0);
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
								// Jumps past the group. Example: first fragment 20 with 3 pieces
								// gives 23. Any missing ids below 20 are abandoned.
								lowestSeqId = seqId + frags.size();
								dispatchPacket(fullPacket, expectedFrags);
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
					}
				}
			}
			catch (Exception ex)
			{
				log.warn("Unexpected error", ex);
			}
			finally
			{
				channelLock.unlock();
			}

			try
			{
				// Pause outside the lock so dataReceived can run between passes.
				Thread.sleep(BUFFER_CLEANER_LOOP_PAUSE);
			}
			catch (InterruptedException e)
			{
				// ignore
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
