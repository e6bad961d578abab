/*
 * Turns each login event into a VisitData point with the zone name, the user name and the three
 * user info entries, stored as country, client platform and client version, under the current hour
 * and this server's id.
 */
package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.VisitData;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;

/**
 * Records one visit per login into a zone, tagged with zone, user name, country and client type.
 */
public class VisitCollector extends BaseEventCollector
{
    public VisitCollector(IDataStorage storage)
    {
        super(storage);
    }

    @Override
    public void handleServerEvent(ISFSEvent event) throws Exception
    {
        String zoneName = ((Zone) event.getParameter(SFSEventParam.ZONE)).getName();
        User user = (User) event.getParameter(SFSEventParam.USER);
        // The array is read once and indexed three times; its order must match the VisitData
        // parameters, or platform would land in the country column.
        String[] userInfo = getUserInfo(user);

        addDataPoint(new VisitData(getHourTruncatedTStamp(), getServerId(), zoneName, user.getName(), userInfo[0], userInfo[1], userInfo[2]));
    }
}
