/*
 * Drives both channel classes through the same scenarios by hand. Each test builds two MemPeers,
 * lets one send, takes the captured datagrams and feeds them to the other in a chosen order. It
 * then checks deliveries, ACKs, resends, buffers, errors and dumps. Nothing crosses between peers
 * unless the test passes it, so loss and reordering come down to which datagrams are handed on.
 * Every peer is recorded so its channel is destroyed after each test.
 */
package com.smartfoxserver.bitswarm.rdp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Both channel classes, each side with its own in-memory transport (MemPeer).
 */
class ReliableChannelTest
{
	private final List<MemPeer> peers = new ArrayList<>();

	private MemPeer peer(Class<?> channelClass) throws Exception
	{
		MemPeer peer = new MemPeer(channelClass);
		peers.add(peer);
		return peer;
	}

	@AfterEach
	void destroy()
	{
		peers.forEach(p -> p.ch.destroy());
	}

	@ParameterizedTest
	@ValueSource(classes = { ReliableChannel.class, ReliableChannelV2.class })
	void deliversOnceInOrderDespiteReorderAndDuplicates(Class<?> channel) throws Exception
	{
		MemPeer a = peer(channel), b = peer(channel);
		List.of("m0", "m1", "m2", "m3").forEach(a::send);
		List<byte[]> data = a.take();

		// Datagram 2 arrives early and waits, 0 is delivered, 3 waits, and the second 0 is not
		// delivered again. 1 then releases 1, 2 and 3, and the late 2 is ignored. Every arrival,
		// duplicate or not, is acknowledged, hence six ACKs.
		for (int i : new int[] { 2, 0, 3, 0, 1, 2 })
			b.receive(data.get(i));

		assertEquals(List.of("m0", "m1", "m2", "m3"), b.got);
		List<byte[]> acks = b.take();
		assertEquals(List.of(2, 0, 3, 0, 1, 2), acks.stream().map(MemPeer::idOf).toList());
		assertEquals(Set.of(0, 1, 2, 3), Set.copyOf(a.ch.getUnAckedIds()));
		acks.forEach(a::receive);
		assertTrue(a.ch.getUnAckedIds().isEmpty());
	}

	@ParameterizedTest
	@ValueSource(classes = { ReliableChannel.class, ReliableChannelV2.class })
	void fragmentsBigMessagesWithConsecutiveIds(Class<?> channel) throws Exception
	{
		MemPeer a = peer(channel), b = peer(channel);
		// With an MTU of 4, "0123456789" splits into 4 + 4 + 2 bytes under ids 0, 1 and 2, and
		// "next" takes id 3.
		a.cfg.mtu = 4;
		a.send("0123456789");
		a.send("next");
		List<byte[]> data = a.take();
		assertEquals(List.of(0, 1, 2, 3), data.stream().map(MemPeer::idOf).toList());

		// The message can only be assembled once fragments 0 and 1 arrive, and "next" waits behind
		// it.
		for (int i : new int[] { 2, 3, 0, 1 })
			b.receive(data.get(i));

		assertEquals(List.of("0123456789", "next"), b.got);
	}

	@ParameterizedTest
	@ValueSource(classes = { ReliableChannel.class, ReliableChannelV2.class })
	void retransmitsWithBackOffThenGivesUp(Class<?> channel) throws Exception
	{
		MemPeer a = peer(channel), b = peer(channel);
		// A 40 ms timeout doubled per attempt, with three transmissions in all, counting the
		// first.
		a.cfg.rtxBaseTimeout = 40;
		a.cfg.backOffMultiplier = 2;
		a.cfg.maxRtxAttempts = 3;

		// The first datagram is lost, its resend arrives and is acknowledged.
		a.send("resent");
		// Discarding the captured datagram stands for its loss on the wire.
		a.take();
		MemPeer.await(() -> !a.sent.isEmpty(), a);
		a.deliverTo(b);
		b.deliverTo(a);
		assertEquals(List.of("resent"), b.got);
		assertTrue(a.ch.getUnAckedIds().isEmpty());

		// Every datagram is lost: two resends, 40 and 80 ms apart at least, then the drop.
		a.take();
		a.send("lost");
		MemPeer.await(() -> !a.errors.isEmpty(), a);
		assertTrue(a.ch.getUnAckedIds().isEmpty());
		// The first send plus two resends; the third datagram is a byte-for-byte copy of the
		// first.
		assertEquals(3, a.sent.size());
		assertArrayEquals(a.sent.get(0), a.sent.get(2));
		assertTrue(a.sentAt.get(1) - a.sentAt.get(0) >= 40, "first timeout " + a.sentAt);
		assertTrue(a.sentAt.get(2) - a.sentAt.get(1) >= 80, "backed-off timeout " + a.sentAt);
		assertEquals(List.of("Packet has failed all RTX attempts"), a.errors);
	}

	@ParameterizedTest
	@ValueSource(classes = { ReliableChannel.class, ReliableChannelV2.class })
	void deliversExpiredPacketsAndGroupsPastAGap(Class<?> channel) throws Exception
	{
		MemPeer a = peer(channel), b = peer(channel);
		a.cfg.mtu = 4;
		// b stops waiting for a missing id after 50 ms.
		b.cfg.packetBufferExpiryTime = 50;
		// With MTU 4, "gap" is id 0 and "one" id 1; only 1 reaches b, which delivers it alone once
		// the wait for 0 expires.
		a.send("gap");
		a.send("one");
		List<byte[]> data = a.take();
		b.receive(data.get(1));
		MemPeer.await(() -> b.got.size() == 1, b);

		// The expected id moved past the gap: the late packet is dropped.
		b.receive(data.get(0));
		assertEquals(List.of("one"), b.got);

		a.send("gap2");
		a.send("fragmented");
		data = a.take();
		// data.get(0) is "gap2"; items 1 to 3 are the three 4-byte-or-less fragments of
		// "fragmented", delivered as one message after the expiry.
		data.subList(1, 4).forEach(b::receive);
		MemPeer.await(() -> b.got.size() == 2, b);
		b.receive(data.get(0));
		assertEquals(List.of("one", "fragmented"), b.got);
		// The late packet was dropped rather than buffered, so nothing is left waiting.
		assertEquals(0, b.ch.getPacketBufferSize());
	}

	@ParameterizedTest
	@ValueSource(classes = { ReliableChannel.class, ReliableChannelV2.class })
	void rttIsMeanOfLastTenRoundTrips(Class<?> channel) throws Exception
	{
		MemPeer a = peer(channel), b = peer(channel);
		assertEquals(-1, a.ch.getCurrentRTT());

		a.send("slow");
		// The sleep between send and ACK makes the first round trip at least 110 ms.
		Thread.sleep(110);
		a.deliverTo(b);
		b.deliverTo(a);
		long slow = a.ch.getCurrentRTT();
		assertTrue(slow >= 110, "rtt " + slow);

		for (int i = 0; i < 10; i++)
		{
			a.send("fast");
			a.deliverTo(b);
			b.deliverTo(a);
		}

		// Had the slow sample stayed among eleven, the mean would be at least slow / 11.
		assertTrue(a.ch.getCurrentRTT() < slow / 11, "rtt " + a.ch.getCurrentRTT());
	}

	@ParameterizedTest
	@ValueSource(classes = { ReliableChannel.class, ReliableChannelV2.class })
	void reportsBufferOverflows(Class<?> channel) throws Exception
	{
		MemPeer a = peer(channel), b = peer(channel);
		// b may hold 2 out-of-order packets and a may keep 4 unacknowledged ones.
		b.cfg.packetBufferSize = 2;
		a.cfg.unACKBufferSize = 4;
		for (int i = 0; i < 5; i++)
			a.send("m" + i);

		// The fifth send overflows a's buffer: it is reported and not kept for resending, yet it
		// is still sent, as the five datagrams show.
		assertEquals(List.of("RTX buffer overflow, size: 4"), a.errors);
		assertEquals(Set.of(0, 1, 2, 3), Set.copyOf(a.ch.getUnAckedIds()));
		List<byte[]> data = a.take();
		assertEquals(5, data.size());

		// Packet 0 is missing; 1, 2 and 3 are buffered, and the buffer is then past its size.
		data.subList(1, 5).forEach(b::receive);
		// A single report at size 3, and the size stays 3, so packet 4 was not buffered.
		assertEquals(List.of("Packet buffer overflow (size: 3)"), b.errors);
		assertEquals(3, b.ch.getPacketBufferSize());
	}

	@ParameterizedTest
	@ValueSource(classes = { ReliableChannel.class, ReliableChannelV2.class })
	void dumpsShowWhatIsWaiting(Class<?> channel) throws Exception
	{
		MemPeer a = peer(channel), b = peer(channel);
		a.cfg.mtu = 4;
		a.send("abcdefghij");
		a.send("tail");
		List<byte[]> data = a.take();
		// With MTU 4, "abcdefghij" is fragments 0, 1 and 2 and "tail" is id 3; fragment 2 is
		// withheld, so 0 and 1 wait in the fragment buffer and 3 in the packet buffer.
		b.receive(data.get(0));
		b.receive(data.get(1));
		b.receive(data.get(3));

		assertEquals(2, b.ch.getFragBufferSize());
		assertEquals(List.of("RDPacket #0 (frag 0:0/3), 4 bytes", "RDPacket #1 (frag 0:1/3), 4 bytes"), b.ch.getFragBufferDump());
		assertEquals(1, b.ch.getPacketBufferSize());
		assertEquals(List.of("RDPacket #3, 4 bytes"), b.ch.getBufferDump());
		// a has seen no ACK, so all four ids wait; none has been resent under the 2 s base timeout
		// MemPeer sets.
		assertEquals(4, a.ch.getUnAckedDump().size());
		assertTrue(a.ch.getUnAckedDump().stream().anyMatch(s -> s.startsWith("RDPacket #3, 4 bytes, resent 0 time(s)")), a.ch.getUnAckedDump().toString());

		// The missing fragment completes the message and releases "tail" behind it, emptying both
		// buffers.
		b.receive(data.get(2));
		assertEquals(List.of("abcdefghij", "tail"), b.got);
		assertEquals(List.of(), b.ch.getFragBufferDump());
		assertEquals(List.of(), b.ch.getBufferDump());
	}
}
