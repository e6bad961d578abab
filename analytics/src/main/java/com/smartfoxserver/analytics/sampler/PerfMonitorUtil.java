package com.smartfoxserver.analytics.sampler;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.lang.management.ManagementFactory;
import java.util.Collection;

import com.sun.management.OperatingSystemMXBean;

/**
 * Process and engine figures: CPU loads as fractions (0..1, negative when the OS gives none),
 * memory in bytes, the fill of the sessions' outgoing queues in percent, and the packets dropped by
 * the connected sessions. Nothing is kept per instance.
 */
public class PerfMonitorUtil
{
    private final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public double getProcessCpuLoad()
    {
        return os.getProcessCpuLoad();
    }

    public double getSystemCpuLoad()
    {
        return os.getCpuLoad();
    }

    public long getTotMem()
    {
        return Runtime.getRuntime().totalMemory();
    }

    public long getFreeMem()
    {
        return Runtime.getRuntime().freeMemory();
    }

    public long getMaxMem()
    {
        return Runtime.getRuntime().maxMemory();
    }

    public int getThreadCount()
    {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    /**
     * Average fill of the outgoing queues of all sessions.
     */
    public int getTcpOutQueueLoad()
    {
        return (int) sessions().stream().mapToDouble(s -> s.getPacketOutQueue().getPercentageUsed()).average().orElse(0);
    }

    /**
     * Average fill of the outgoing queues of the sessions that send over UDP.
     */
    public int getUdpOutQueueLoad()
    {
        return (int) sessions().stream().filter(s -> s.getWrittenUdpBytes() > 0).mapToDouble(s -> s.getPacketOutQueue().getPercentageUsed()).average().orElse(0);
    }

    public long getTcpDroppedOut()
    {
        return sessions().stream().mapToLong(ISession::getTcpDroppedPackets).sum();
    }

    public long getUdpDroppedOut()
    {
        return sessions().stream().mapToLong(ISession::getUdpDroppedPackets).sum();
    }

    private static Collection<ISession> sessions()
    {
        return BitSwarmEngine.getInstance().getSessionManager().getSessionList();
    }
}
