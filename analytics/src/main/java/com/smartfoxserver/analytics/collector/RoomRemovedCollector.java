package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.RoomRemovedData;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.Zone;

/**
 * Records one data point per room removed from a zone, tagged with zone and how long the room
 * lived.
 */
public class RoomRemovedCollector extends BaseEventCollector
{
    public RoomRemovedCollector(IDataStorage storage)
    {
        super(storage);
    }

    @Override
    public void handleServerEvent(ISFSEvent event) throws Exception
    {
        String zoneName = ((Zone) event.getParameter(SFSEventParam.ZONE)).getName();
        Room room = (Room) event.getParameter(SFSEventParam.ROOM);

        addDataPoint(new RoomRemovedData(getHourTruncatedTStamp(), getServerId(), zoneName, room.getLifeTime()));
    }
}
