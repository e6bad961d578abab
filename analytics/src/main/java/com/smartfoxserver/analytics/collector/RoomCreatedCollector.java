package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.RoomCreatedData;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.Zone;

/**
 * Records one data point per room added to a zone, tagged with zone and room kind (game or
 * regular).
 */
public class RoomCreatedCollector extends BaseEventCollector
{
    public RoomCreatedCollector(IDataStorage storage)
    {
        super(storage);
    }

    @Override
    public void handleServerEvent(ISFSEvent event) throws Exception
    {
        String zoneName = ((Zone) event.getParameter(SFSEventParam.ZONE)).getName();
        Room room = (Room) event.getParameter(SFSEventParam.ROOM);

        addDataPoint(new RoomCreatedData(getHourTruncatedTStamp(), getServerId(), zoneName, room.isGame()));
    }
}
