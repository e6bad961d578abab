// Stand-in for the host server's traffic meter: sums the traffic of each minute and keeps the last 60 minute samples.
package com.smartfoxserver.util.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class TrafficMeter implements ITrafficMeter
{
	private static final int SAMPLING_RATE_MINUTES = 1;
	private static final long SAMPLE_MILLIS = SAMPLING_RATE_MINUTES * 60_000L;
	private static final int MAX_SAMPLES = 60;

	private final LinkedList<Integer> samples = new LinkedList<>();
	private long sampleStart = System.currentTimeMillis();
	private int current;

	public synchronized void onTraffic(int bytes)
	{
		roll();
		current += bytes;
	}

	// Completed samples, oldest first
	@Override
	public synchronized Collection<Integer> getDataPoints()
	{
		roll();
		return new ArrayList<>(samples);
	}

	@Override
	public int getSamplingRateMinutes()
	{
		return SAMPLING_RATE_MINUTES;
	}

	// The time the last sample was completed, that is the start of the running minute
	@Override
	public synchronized long getLastUpdateMillis()
	{
		roll();
		return sampleStart;
	}

	// Closes every minute that has ended since the last call; minutes without traffic count as 0
	private void roll()
	{
		long now = System.currentTimeMillis();
		long ended = (now - sampleStart) / SAMPLE_MILLIS;

		// Only the last MAX_SAMPLES ended minutes can stay; the running one (i == 0) is the oldest of them
		for (long i = ended - Math.min(ended, MAX_SAMPLES); i < ended; i++)
		{
			samples.addLast(i == 0 ? current : 0);

			if (samples.size() > MAX_SAMPLES)
				samples.removeFirst();
		}

		if (ended > 0)
		{
			current = 0;
			sampleStart += ended * SAMPLE_MILLIS;
		}
	}
}
