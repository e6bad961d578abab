package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.extensions.IServerEventHandler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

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
}
