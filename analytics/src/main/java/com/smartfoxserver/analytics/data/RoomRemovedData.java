package com.smartfoxserver.analytics.data;

/**
 * One room removed from a zone: the hour it falls in (epoch ms), the zone and how long the room
 * lived in ms.
 */
public record RoomRemovedData(long timeStamp, String serverId, String zone, long duration)
{
}
