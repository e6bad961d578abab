package com.smartfoxserver.analytics.collector;

import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.ExceptionData;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Records one data point per exception that an extension's handler throws, tagged with its class
 * name and its message (cut to the 1024 characters that the table holds).
 */
public class ExceptionCollector extends BaseEventCollector
{
    public ExceptionCollector(IDataStorage storage)
    {
        super(storage);
    }

    @Override
    public void handleServerEvent(ISFSEvent event) throws Exception
    {
        Exception exception = (Exception) event.getParameter(SFSEventParam.EXCEPTION);
        String message = StringUtils.left(Objects.toString(exception.getMessage(), ""), 1024);

        addDataPoint(new ExceptionData(getHourTruncatedTStamp(), getServerId(), exception.getClass().getName(), message));
    }
}
