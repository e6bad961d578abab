/*
 * Holds one sent packet with its resend state: isExpired compares the time since timeStamp with
 * the backed-off timeout, so after a resend both retryOneMoreTime and setTimeStamp must be called
 * for the next wait to grow and restart from then.
 */
package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.RDPacket;

/**
 * A sent packet waiting for its ACK. Its timeout is baseTimeout * backOff^rtxCount, capped at
 * maxTimeout, measured from the last (re)send.
 */
class UnAcked
{
	private final RDPacket packet;
	private final int baseTimeout;
	private final float backOff;
	private final int maxTimeout;
	/**
	 * Volatile so a thread reading these sees the latest resend time and count.
	 */
	private volatile long timeStamp;
	private volatile int rtxCount;

	UnAcked(RDPacket packet, int baseTimeout, float backOff, int maxTimeout)
	{
		this.packet = packet;
		this.baseTimeout = baseTimeout;
		this.backOff = backOff;
		this.maxTimeout = maxTimeout;
		this.timeStamp = System.currentTimeMillis();
	}

	boolean isExpired()
	{
		// With base 200 ms and back-off 1.5, the limit is 200, 300, 450 and 675 ms for rtxCount 0
		// to 3, until maxTimeout caps it.
		return System.currentTimeMillis() - timeStamp > Math.min(baseTimeout * Math.pow(backOff, rtxCount), maxTimeout);
	}

	void retryOneMoreTime()
	{
		rtxCount++;
	}

	int getRtxCount()
	{
		return rtxCount;
	}

	long getTimeStamp()
	{
		return timeStamp;
	}

	void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	RDPacket getPacket()
	{
		return packet;
	}

	@Override
	public String toString()
	{
		return packet + ", resent " + rtxCount + " time(s), waiting " + (System.currentTimeMillis() - timeStamp) + " ms";
	}
}
