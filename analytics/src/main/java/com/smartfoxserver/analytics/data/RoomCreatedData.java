package com.smartfoxserver.analytics.data;

/**
 * One room added to a zone: the hour it falls in (epoch ms), the zone and whether it is a game room.
 */
public record RoomCreatedData(long timeStamp, String serverId, String zone, boolean isGame)
{
}
