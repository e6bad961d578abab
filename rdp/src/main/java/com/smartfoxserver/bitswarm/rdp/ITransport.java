package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.EndPoint;

/**
 * The UDP transport a channel works for: it sends the channel's datagrams, receives what the
 * channel delivers, keeps the traffic counters and holds the settings.
 */
public interface ITransport
{
	void addInBytes(int bytes);

	void addInPacket();

	void addOutBytes(int bytes);

	void addOutPacket();

	Config getCfg();

	ReliableErrorCallback getReliableErrorCallback();

	OutgoingDataHandler getOutgoingDataHandler();

	/**
	 * Receives each message once, whole and in order.
	 */
	IncomingDataHandler getIncomingDataHandler();

	/**
	 * Channel settings; times are in milliseconds.
	 */
	class Config
	{
		/** Largest payload sent in one datagram; bigger messages are fragmented */
		public int mtu = 1200;
		/** Out-of-order packets held while waiting for a missing one */
		public int packetBufferSize = 100;
		/** How long an out-of-order packet waits before it is delivered anyway */
		public long packetBufferExpiryTime = 2000;
		/** Sent packets that may wait for their ACK at once */
		public int unACKBufferSize = 100;
		/** First retransmission timeout */
		public int rtxBaseTimeout = 200;
		/** Growth of the retransmission timeout after each resend */
		public float backOffMultiplier = 1.5f;
		public int maxRtxAttempts = 5;
		/** Whether a packet given up after maxRtxAttempts is reported */
		public boolean triggerReliableErrors = true;
	}

	interface OutgoingDataHandler
	{
		void handle(byte[] data, EndPoint dest, TxpMode mode);
	}

	interface IncomingDataHandler
	{
		void handle(byte[] data, EndPoint sender);
	}

	interface ReliableErrorCallback
	{
		void handle(String msg);
	}
}
