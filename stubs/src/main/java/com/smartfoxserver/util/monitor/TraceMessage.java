// Stand-in for the host server's trace message: a message an extension traces, stamped with the time it was made.
package com.smartfoxserver.util.monitor;

import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.Zone;

public class TraceMessage
{
	private final Zone zone;
	private final Room room;
	private final Object level;
	private final String message;
	private final long timestamp;

	public TraceMessage(Zone zone, Room room, Object level, String message)
	{
		this.zone = zone;
		this.room = room;
		this.level = level;
		this.message = message;
		this.timestamp = System.currentTimeMillis();
	}

	public Zone getZone()
	{
		return zone;
	}

	public Room getRoom()
	{
		return room;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public Object getLevel()
	{
		return level;
	}

	public String getMessage()
	{
		return message;
	}
}
