package com.smartfoxserver.analytics.data;

/**
 * One logout: the hour it falls in (epoch ms), where and from what client, and how long the session
 * lasted in ms.
 */
public record LogoutData(long timeStamp, String serverId, String zone, String country, String clientPlatform, String clientVersion, long duration)
{
}
