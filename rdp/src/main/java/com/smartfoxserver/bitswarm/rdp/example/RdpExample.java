/*
 * Runs a loopback demo of both reliable channel classes. main reads an optional drop interval, and
 * run builds two Sides and starts each with the other as its peer. A then sends five messages, and
 * run polls until B has delivered five and A has nothing left unacknowledged, or until five
 * seconds pass. Each Side is the ITransport of its own channel: outgoing datagrams pass through
 * its OutgoingDataHandler, which prints resends and drops. A receive thread decodes each
 * datagram's header and feeds the channel, and a ping thread writes a header-only ping to the peer
 * every 20 ms.
 */
package com.smartfoxserver.bitswarm.rdp.example;

import ch.qos.logback.classic.Level;
import com.smartfoxserver.bitswarm.rdp.BaseReliableChannel;
import com.smartfoxserver.bitswarm.rdp.ITransport;
import com.smartfoxserver.bitswarm.rdp.ReliableChannel;
import com.smartfoxserver.bitswarm.rdp.ReliableChannelV2;
import com.smartfoxserver.bitswarm.rdp.data.EndPoint;
import com.smartfoxserver.bitswarm.rdp.data.FragHeader;
import com.smartfoxserver.bitswarm.rdp.data.PacketHeader;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;
import org.slf4j.LoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Two endpoints on 127.0.0.1 send messages through the reliable channels over real UDP sockets:
 * A sends four short messages and one bigger than the MTU to B, through each channel class.
 * <pre>
 * RdpExample [--drop N]    drops every Nth datagram either side sends, so resends show
 * </pre>
 */
public class RdpExample
{
	private static final int MTU = 1000;

	public static void main(String[] args) throws Exception
	{
		// Anything but exactly the two words "--drop N" leaves dropping off (0); a non-numeric N
		// throws NumberFormatException before any socket is opened.
		int dropEvery = args.length == 2 && args[0].equals("--drop") ? Integer.parseInt(args[1]) : 0;
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("com.smartfoxserver.bitswarm.rdp")).setLevel(Level.INFO);

		// The runs happen one after the other with fresh sockets and channels, since run closes
		// both sides before it returns.
		run("ReliableChannel", ReliableChannel::new, dropEvery);
		run("ReliableChannelV2", ReliableChannelV2::new, dropEvery);
	}

	private static void run(String name, Function<ITransport, BaseReliableChannel> channelType, int dropEvery) throws Exception
	{
		System.out.println("== " + name + (dropEvery > 0 ? ", dropping datagrams " + dropEvery + ", " + 2 * dropEvery + ", " + 3 * dropEvery + ", ..." : ""));
		Side a = new Side("A", channelType, dropEvery);
		Side b = new Side("B", channelType, dropEvery);
		// start reads the other side's bound socket address, so both Sides must be constructed
		// before either is started.
		a.start(b);
		b.start(a);

		for (String msg : new String[] { "hello", "second", "third", "fourth" })
			a.send(msg.getBytes());

		// 2500 bytes, over the 1000-byte MTU each side sets, so this message goes out in
		// fragments.
		a.send("0123456789".repeat(250).getBytes());

		long end = System.currentTimeMillis() + 5000;

		// B may have delivered all five while A's last ACKs are still in flight, so both
		// conditions are awaited; after 5 s the summary prints whatever state was reached.
		while ((b.received.get() < 5 || !a.channel.getUnAckedIds().isEmpty()) && System.currentTimeMillis() < end)
			Thread.sleep(10);

		System.out.println("A: RTT " + a.channel.getCurrentRTT() + " ms, waiting for ACK: " + a.channel.getUnAckedIds().size() + "; B got " + b.received + " message(s)");
		a.close();
		b.close();
	}

	/**
	 * One endpoint: its socket, its channel, and the transport the channel works for.
	 */
	private static class Side implements ITransport
	{
		private final String name;
		private final int dropEvery;
		private final Config cfg = new Config();
		private final DatagramSocket socket;
		private final BaseReliableChannel channel;
		private final AtomicInteger outCount = new AtomicInteger();
		private final AtomicInteger received = new AtomicInteger();
		private final Set<Integer> sentIds = new HashSet<>();
		private EndPoint peer;
		private volatile boolean running = true;

		Side(String name, Function<ITransport, BaseReliableChannel> channelType, int dropEvery) throws Exception
		{
			this.name = name;
			this.dropEvery = dropEvery;
			cfg.mtu = MTU;
			// A 100 ms base resend timeout keeps the resends of dropped datagrams well inside
			// run's 5 s wait.
			cfg.rtxBaseTimeout = 100;
			// Port 0 lets the system pick a free port on the loopback address.
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			channel = channelType.apply(this);
		}

		void start(Side other)
		{
			peer = new EndPoint((InetSocketAddress) other.socket.getLocalSocketAddress());
			Thread.ofPlatform().daemon().start(this::receiveLoop);
			// ReliableChannelV2 resends and expires only inside dataReceived, so both sides ping.
			Thread.ofPlatform().daemon().start(this::pingLoop);
		}

		void send(byte[] data)
		{
			RDPacket packet = new RDPacket(new PacketHeader(false, false, false), data);
			packet.setEndPoint(peer);
			channel.sendData(packet);
		}

		private void receiveLoop()
		{
			// One 64 KB buffer is reused for every datagram, so each is copied out at its exact
			// length; the channel then gets a buffer wrapping only that datagram, as UDPData
			// requires.
			byte[] buff = new byte[64 * 1024];

			while (running)
			{
				try
				{
					DatagramPacket packet = new DatagramPacket(buff, buff.length);
					socket.receive(packet);
					ByteBuffer data = ByteBuffer.wrap(Arrays.copyOf(buff, packet.getLength()));
					// Leaves the position just after the flag byte, where the channel expects to
					// read on.
					PacketHeader header = PacketHeader.decode(data);
					channel.dataReceived(new UDPData(header, data, new EndPoint((InetSocketAddress) packet.getSocketAddress())));
				}
				catch (Exception ex)
				{
					// After close, receive fails on the closed socket; running is already false by
					// then, so that expected exception is not printed.
					if (running)
						ex.printStackTrace();
				}
			}
		}

		private void pingLoop()
		{
			ByteBuffer ping = ByteBuffer.allocate(PacketHeader.SIZE);
			new PacketHeader(false, true, false).encode(ping);

			while (running)
			{
				try
				{
					// The same one-byte ping goes straight to the socket, past the channel and
					// past the drop counter of the outgoing handler.
					socket.send(new DatagramPacket(ping.array(), ping.capacity(), peer.address()));
					Thread.sleep(20);
				}
				catch (Exception ex)
				{
					if (running)
						ex.printStackTrace();
				}
			}
		}

		void close()
		{
			// Cleared before the socket closes, so the exceptions the two loops then get stay
			// quiet.
			running = false;
			channel.destroy();
			socket.close();
		}

		@Override
		public OutgoingDataHandler getOutgoingDataHandler()
		{
			// Decodes each outgoing datagram only to describe it: flag byte, then the fragment
			// header when FRAG is set, then a 4-byte id, which in an ACK is the acknowledged id.
			return (data, dest, mode) -> {
				ByteBuffer buff = ByteBuffer.wrap(data);
				PacketHeader header = PacketHeader.decode(buff);

				FragHeader frag = header.isFrag() ? FragHeader.decode(buff) : null;
				int id = buff.getInt();
				String what = header.isAck() ? "ACK of #" + id : "#" + id + (frag != null ? " (" + frag + ")" : "");

				synchronized (sentIds)
				{
					// An id seen before marks a resend; ACKs are left out because the same id can
					// be acknowledged more than once.
					if (!header.isAck() && !sentIds.add(id))
						System.out.println(name + ": resending " + what);
				}

				// Counts every datagram handed here, ACKs included, so with --drop 3 the 3rd, 6th
				// and 9th are lost whatever their kind; pings never reach this counter.
				if (dropEvery > 0 && outCount.incrementAndGet() % dropEvery == 0)
				{
					System.out.println(name + ": dropped " + what);
					return;
				}

				try
				{
					socket.send(new DatagramPacket(data, data.length, dest.address()));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			};
		}

		@Override
		public IncomingDataHandler getIncomingDataHandler()
		{
			return (data, sender) -> {
				received.incrementAndGet();
				String text = new String(data);
				System.out.println(name + " got: " + (text.length() > 20 ? text.substring(0, 20) + "... (" + data.length + " bytes)" : text));
			};
		}

		@Override
		public ReliableErrorCallback getReliableErrorCallback()
		{
			return msg -> System.out.println(name + ": error: " + msg);
		}

		@Override
		public Config getCfg()
		{
			return cfg;
		}

		@Override
		public void addInBytes(int bytes) {}

		@Override
		public void addInPacket() {}

		@Override
		public void addOutBytes(int bytes) {}

		@Override
		public void addOutPacket() {}
	}
}
