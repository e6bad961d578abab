/*
 * Turns each handled server event into one LogoutData point. It reads the zone and user from the
 * event, measures how long the user has been logged in, and adds that with the server id, zone
 * name and three getUserInfo entries.
 */
package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.LogoutData;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;

public class LogoutCollector extends BaseEventCollector
{
    public LogoutCollector(IDataStorage storage)
    {
        super(storage);
    }

    @Override
    public void handleServerEvent(ISFSEvent event) throws Exception
    {
        String zoneName = ((Zone) event.getParameter(SFSEventParam.ZONE)).getName();
        User user = (User) event.getParameter(SFSEventParam.USER);
        String[] userInfo = getUserInfo(user);

        // Session length in milliseconds: a user whose login time is 1,000,000 ms, handled at
        // 1,600,000 ms, gives 600,000.
        long sessionLen = System.currentTimeMillis() - user.getLoginTime();

        addDataPoint(new LogoutData(getHourTruncatedTStamp(), getServerId(), zoneName, userInfo[0], userInfo[1], userInfo[2], sessionLen));
    }
}
