package com.smartfoxserver.analytics.data;

/**
 * The average number of users of one batch of samples: the hour it falls in (epoch ms) and the
 * zone, an empty string for the whole server.
 */
public record CCUData(long timeStamp, String serverId, String zone, int avgCcu)
{
}
