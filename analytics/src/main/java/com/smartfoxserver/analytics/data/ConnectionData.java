package com.smartfoxserver.analytics.data;

/**
 * One client connection (a contact): the hour it falls in (epoch ms) and the country it came from.
 */
public record ConnectionData(long timeStamp, String serverId, String country)
{
}
