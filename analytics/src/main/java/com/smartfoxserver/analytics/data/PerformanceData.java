package com.smartfoxserver.analytics.data;

/**
 * The averaged performance figures of one batch of samples; the storage stamps the row with the time
 * it is written.
 */
public record PerformanceData(
        String serverId, double cpuProc, double cpuSys, long memAlloc, long memUsed, long memFree, int activeThreads, int ccuCount,
        long txRateIn, long txRateOut, long tcpRateIn, long tcpRateOut, long udpRateIn, long udpRateOut, long wsRateIn, long wsRateOut,
        long httpRateIn, long httpRateOut, long tcpDroppedOut, long udpDroppedOut, int outTcpQueue, int outUdpQueue
)
{
}
