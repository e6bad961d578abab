package com.smartfoxserver.analytics.data;

/**
 * One exception thrown by an extension's handler: the hour it falls in (epoch ms), its class name
 * and its message.
 */
public record ExceptionData(long timeStamp, String serverId, String type, String exception)
{
}
