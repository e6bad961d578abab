/*
 * Listens for new sessions and writes one ConnectionData point per session, stamped with the start
 * of the current hour, the server name and the country located from the session's address, which
 * the storage counts into that hour's CONNECTION row.
 */
package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.ConnectionData;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;

/**
 * Records one contact per client connection, tagged with the country it came from.
 */
public class ConnectionCollector extends BaseEventCollector
{
    public ConnectionCollector(IDataStorage storage)
    {
        super(storage);
    }

    @Override
    public void handleServerEvent(ISFSEvent event) throws Exception
    {
        ISession session = (ISession) event.getParameter(SFSEventParam.SESSION);

        addDataPoint(new ConnectionData(getHourTruncatedTStamp(), getServerId(), getCountryCode(session)));
    }
}
