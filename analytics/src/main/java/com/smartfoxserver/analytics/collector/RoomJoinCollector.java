/*
 * Turns each room-join event into a RoomJoinData point holding the zone name and the first entry
 * of the user info array, which the record stores as the country, stamped with the current hour
 * and this server's id before addDataPoint.
 */
package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.RoomJoinData;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;

/**
 * Records one data point per user joining a room, tagged with zone and the user's country.
 */
public class RoomJoinCollector extends BaseEventCollector
{
    public RoomJoinCollector(IDataStorage storage)
    {
        super(storage);
    }

    @Override
    public void handleServerEvent(ISFSEvent event) throws Exception
    {
        String zoneName = ((Zone) event.getParameter(SFSEventParam.ZONE)).getName();
        User user = (User) event.getParameter(SFSEventParam.USER);

        // Only entry 0 of getUserInfo is kept; the client platform and version that VisitCollector
        // records are dropped here.
        addDataPoint(new RoomJoinData(getHourTruncatedTStamp(), getServerId(), zoneName, getUserInfo(user)[0]));
    }
}
