package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.LogoutData;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.util.Country;
import com.smartfoxserver.util.GeoLocationUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Records one logout data point per user, tagged with zone, country, client type and how long the
 * session lasted.
 */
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
        ISession session = user.getSession();

        String ipAddress = session.getAddress();
        String[] clientInfo = new String[] { };
        String ctryCode = "";

        // NPC users skip the geolocation and client type lookup, so the country and both client
        // fields stay empty strings.
        if (!user.isNpc())
        {
            Country ctry = GeoLocationUtil.getInstance().locateIP(ipAddress);

            if (ctry != null)
                ctryCode = ctry.getIsoCode();

            String type = (String) session.getSystemProperty("ClientType");
            // Splits into at most two parts and keeps the rest in the second, so "A:B:C" gives "A"
            // and "B:C".
            clientInfo = StringUtils.split(type, ":", 2);
        }

        String clientInfo1 = "";
        String clientInfo2 = "";

        if (clientInfo.length > 0)
            clientInfo1 = clientInfo[0] != null ? clientInfo[0] : "";

        if (clientInfo.length > 1)
            clientInfo2 = clientInfo[1] != null ? clientInfo[1] : "";

        // Session length in milliseconds, measured from login to now.
        long sessionLen = System.currentTimeMillis() - user.getLoginTime();

        addDataPoint(new LogoutData(getHourTruncatedTStamp(), getServerId(), zoneName, ctryCode, clientInfo1, clientInfo2, sessionLen));
    }
}
