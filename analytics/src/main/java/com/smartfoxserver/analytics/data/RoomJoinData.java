package com.smartfoxserver.analytics.data;

/**
 * One user joining a room: the hour it falls in (epoch ms), the zone and the user's country.
 */
public record RoomJoinData(long timeStamp, String serverId, String zone, String country)
{
}
