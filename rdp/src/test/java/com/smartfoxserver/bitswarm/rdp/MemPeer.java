package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.EndPoint;
import com.smartfoxserver.bitswarm.rdp.data.FragHeader;
import com.smartfoxserver.bitswarm.rdp.data.PacketHeader;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper: one side of an in-memory link. It is the ITransport of its channel and keeps what
 * the channel sends (with the time), what it delivers and the errors it reports.
 */
class MemPeer implements ITransport
{
	static final EndPoint EP = new EndPoint(new InetSocketAddress("127.0.0.1", 9933));

	static final byte[] PING = { 0 };

	static
	{
		new PacketHeader(false, true, false).encode(ByteBuffer.wrap(PING));
	}

	final Config cfg = new Config();
	final List<byte[]> sent = new CopyOnWriteArrayList<>();
	final List<Long> sentAt = new CopyOnWriteArrayList<>();
	final List<String> got = new CopyOnWriteArrayList<>();
	final List<String> errors = new CopyOnWriteArrayList<>();
	final BaseReliableChannel ch;

	MemPeer(Class<?> channelClass) throws Exception
	{
		// No resends unless a test asks for them.
		cfg.rtxBaseTimeout = 2000;
		ch = (BaseReliableChannel) channelClass.getConstructor(ITransport.class).newInstance(this);
	}

	void send(String msg)
	{
		RDPacket packet = new RDPacket(new PacketHeader(false, false, false), msg.getBytes());
		packet.setEndPoint(EP);
		ch.sendData(packet);
	}

	void receive(byte[] datagram)
	{
		ByteBuffer buff = ByteBuffer.wrap(datagram);
		ch.dataReceived(new UDPData(PacketHeader.decode(buff), buff, EP));
	}

	synchronized List<byte[]> take()
	{
		List<byte[]> taken = new ArrayList<>(sent);
		sent.clear();
		sentAt.clear();
		return taken;
	}

	void deliverTo(MemPeer peer)
	{
		take().forEach(peer::receive);
	}

	/**
	 * The sequence id of a data datagram, or the acknowledged id of an ACK.
	 */
	static int idOf(byte[] datagram)
	{
		ByteBuffer buff = ByteBuffer.wrap(datagram);

		if (PacketHeader.decode(buff).isFrag())
			buff.position(buff.position() + FragHeader.SIZE);

		return buff.getInt();
	}

	/**
	 * Waits up to 3 s for the condition, pinging the peers meanwhile: ReliableChannelV2 only
	 * retransmits and expires inside dataReceived.
	 */
	static void await(BooleanSupplier done, MemPeer... pinged) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 3000;

		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			for (MemPeer peer : pinged)
				peer.receive(PING);

			Thread.sleep(5);
		}

		assertTrue(done.getAsBoolean(), "timed out");
	}

	@Override
	public void addInBytes(int bytes) {}

	@Override
	public void addInPacket() {}

	@Override
	public void addOutBytes(int bytes) {}

	@Override
	public void addOutPacket() {}

	@Override
	public Config getCfg()
	{
		return cfg;
	}

	@Override
	public ReliableErrorCallback getReliableErrorCallback()
	{
		return errors::add;
	}

	@Override
	public OutgoingDataHandler getOutgoingDataHandler()
	{
		return (data, dest, mode) -> {
			synchronized (this)
			{
				sent.add(data);
				sentAt.add(System.currentTimeMillis());
			}
		};
	}

	@Override
	public IncomingDataHandler getIncomingDataHandler()
	{
		return (data, sender) -> got.add(new String(data));
	}
}
