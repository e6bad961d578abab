package com.smartfoxserver.analytics.data;

/**
 * One login into a zone: the hour it falls in (epoch ms), the zone, the user name, and the country
 * and client it came from. The first visit of a user name to a zone also makes it a new user.
 */
public record VisitData(long timeStamp, String serverId, String zone, String userName, String country, String clientPlatform, String clientVersion)
{
}
