// Stand-in for the host server's traffic meter interface: a zone's traffic sampled at a fixed rate.
package com.smartfoxserver.util.stats;

import java.util.Collection;

public interface ITrafficMeter
{
	Collection<Integer> getDataPoints();

	int getSamplingRateMinutes();

	long getLastUpdateMillis();
}
