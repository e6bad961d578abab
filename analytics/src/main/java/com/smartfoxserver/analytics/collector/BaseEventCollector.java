package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.extensions.IServerEventHandler;
import com.smartfoxserver.util.Country;
import com.smartfoxserver.util.GeoLocationUtil;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A server event listener that turns each event into a data point and writes it to the storage.
 */
public abstract class BaseEventCollector implements IServerEventHandler
{
    protected final IDataStorage storage;

    public BaseEventCollector(IDataStorage storage)
    {
        this.storage = storage;
    }

    @Override
    public abstract void handleServerEvent(ISFSEvent event) throws Exception;

    protected void addDataPoint(Record point)
    {
        storage.writeData(List.of(point));
    }

    /**
     * Now, truncated to the start of the hour in the server's time zone, in epoch ms.
     */
    protected long getHourTruncatedTStamp()
    {
        return ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
    }

    protected String getServerId()
    {
        return SmartFoxServer.getInstance().getConfigurator().getServerSettings().serverName;
    }

    /**
     * The user's country code, client platform and client version, in that order.
     */
    protected String[] getUserInfo(User user)
    {
        ISession session = user.getSession();

        String[] clientInfo = new String[] { };
        String ctryCode = "";

        // NPC users skip the geolocation and client type lookup, so the country and both client
        // fields stay empty strings.
        if (!user.isNpc())
        {
            ctryCode = getCountryCode(session);

            String type = (String) session.getSystemProperty("ClientType");
            // Splits into at most two parts and keeps the rest in the second, so "A:B:C" gives "A"
            // and "B:C".
            clientInfo = StringUtils.split(type, ":", 2);
        }

        String clientPlatform = "";
        String clientVersion = "";

        if (clientInfo.length > 0)
            clientPlatform = clientInfo[0] != null ? clientInfo[0] : "";

        if (clientInfo.length > 1)
            clientVersion = clientInfo[1] != null ? clientInfo[1] : "";

        return new String[] { ctryCode, clientPlatform, clientVersion };
    }

    /**
     * The ISO code of the country that the session's address locates in, or an empty string.
     */
    protected String getCountryCode(ISession session)
    {
        String ipAddress = session.getAddress();
        String ctryCode = "";

        Country ctry = GeoLocationUtil.getInstance().locateIP(ipAddress);

        if (ctry != null)
            ctryCode = ctry.getIsoCode();

        return ctryCode;
    }
}
