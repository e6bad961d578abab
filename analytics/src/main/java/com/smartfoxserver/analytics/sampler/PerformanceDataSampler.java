/*
 * Each call to sample() takes one set of server performance readings and adds them to a PerfData
 * window of running sums. Once five samples have been summed, their averages are written to
 * storage as one PerformanceData record and a fresh window starts. Byte counters from the stats
 * manager are cumulative, so each rate getter keeps the previous reading in a last* field. It
 * turns the difference into bytes per second using the time since the previous sample, held in
 * lastIterTime. init must run before sampling, because it sets the server and stats manager
 * references that the getters read.
 */
package com.smartfoxserver.analytics.sampler;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.PerformanceData;
import com.smartfoxserver.entities.managers.IStatsManager;
import com.smartfoxserver.util.TaskScheduler;

import java.util.List;

public class PerformanceDataSampler extends BaseDataSampler
{
    /**
     * Number of summed samples per written record; with 5, each PerformanceData is the average of
     * five sampleData calls.
     */
    private final int MAX_ITERATIONS = 5;
    /**
     * Time in ms at which the previous sampleData finished its readings, and 0 before the first
     * sample. That makes the first elapsed time very large, but the first rates are 0 anyway,
     * since every counter only takes its baseline then.
     */
    private long lastIterTime = 0;

    private SmartFoxServer sfs;
    private PerfMonitorUtil perfUtil;
    private IStatsManager statsManager;

    /**
     * Holds running sums for one window, not averages. Each avg method divides a sum by iterCount,
     * and they are only called once iterCount has reached MAX_ITERATIONS, so the divisor is never
     * zero there.
     */
    private class PerfData
    {
        double cpuProcess = 0;
        double cpuSystem = 0;
        long memAllocated = 0;
        long memUsed = 0;
        long memFree = 0;
        int activeThreads = 0;
        int ccuCount = 0;
        long txRateIn = 0;
        long txRateOut = 0;
        long tcpRateIn = 0;
        long tcpRateOut = 0;
        long udpRateIn = 0;
        long udpRateOut = 0;
        long wsRateIn = 0;
        long wsRateOut = 0;
        long httpRateIn = 0;
        long httpRateOut = 0;
        long tcpDroppedOut = 0;
        long udpDroppedOut = 0;
        int outTcpQueue = 0;
        int outUdpQueue = 0;

        int iterCount = 0;

        void update (
                double _cpuProcess, double _cpuSystem, long _memAllocated, long _memUsed, long _memFree, int _activeThreads, int _ccuCount,
                long _txRateIn, long _txRateOut, long _tcpRateIn, long _tcpRateOut, long _udpRateIn, long _udpRateOut, long _wsRateIn,
                long _wsRateOut, long _httpRateIn, long _httpRateOut, long _tcpDroppedOut, long _udpDroppedOut, int _outTcpQueue,
                int _outUdpQueue
        )
        {
            cpuProcess += _cpuProcess;
            cpuSystem += _cpuSystem;
            memAllocated += _memAllocated;
            memUsed += _memUsed;
            memFree += _memFree;
            activeThreads += _activeThreads;
            ccuCount += _ccuCount;
            txRateIn += _txRateIn;
            txRateOut += _txRateOut;
            tcpRateIn += _tcpRateIn;
            tcpRateOut += _tcpRateOut;
            udpRateIn += _udpRateIn;
            udpRateOut += _udpRateOut;
            wsRateIn += _wsRateIn;
            wsRateOut += _wsRateOut;
            httpRateIn += _httpRateIn;
            httpRateOut += _httpRateOut;
            tcpDroppedOut += _tcpDroppedOut;
            udpDroppedOut += _udpDroppedOut;
            outTcpQueue += _outTcpQueue;
            outUdpQueue += _outUdpQueue;

            // Counts update calls, so the averages divide by the number of samples actually
            // summed.
            iterCount++;
        }

        double avgCpuProcess()  { return  cpuProcess / iterCount; }
        double avgCpuSystem()   { return  cpuSystem / iterCount; }
        /**
         * Integer fields use truncating division: sums of 10, 10, 10, 10 and 11 give 51 / 5 = 10.
         */
        long avgMemAllocated()  { return  memAllocated / iterCount; }
        long avgMemUsed()       { return  memUsed / iterCount; }
        long avgMemFree()       { return  memFree / iterCount; }
        int avgActiveThreads()  { return  activeThreads / iterCount; }
        int avgCCUCount()       { return  ccuCount / iterCount; }
        long avgTxRateIn()      { return  txRateIn / iterCount; }
        long avgTxRateOut()     { return  txRateOut / iterCount; }
        long avgTcpRateIn()     { return  tcpRateIn / iterCount; }
        long avgTcpRateOut()    { return  tcpRateOut / iterCount; }
        long avgUdpRateIn()     { return  udpRateIn / iterCount; }
        long avgUdpRateOut()    { return  udpRateOut / iterCount; }
        long avgWsRateIn()      { return  wsRateIn / iterCount; }
        long avgWsRateOut()     { return  wsRateOut / iterCount; }
        long avgHttpRateIn()    { return  httpRateIn / iterCount; }
        long avgHttpRateOut()   { return  httpRateOut / iterCount; }
        long avgTcpDroppedOut() { return  tcpDroppedOut / iterCount; }
        long avgUdpDroppedOut() { return  udpDroppedOut / iterCount; }
        int avgOutTcpQueue()    { return  outTcpQueue / iterCount; }
        int avgOutUdpQueue()    { return  outUdpQueue / iterCount; }
    }

    /**
     * Replaced by a new instance each time a window is written, so sums never carry over from one
     * record to the next.
     */
    private PerfData perfData;

    public PerformanceDataSampler(IDataStorage storage, TaskScheduler scheduler, int intervalSecs)
    {
        super(storage, scheduler, intervalSecs);
        this.perfUtil = new PerfMonitorUtil();
        this.perfData = new PerfData();
    }

    @Override
    public BaseDataSampler init(Object params)
    {
        super.init(params);

        // Must happen before the first sample: statsManager is null until here, and a null
        // statsManager throws inside the rate getters, which sample() only logs.
        sfs = SmartFoxServer.getInstance();
        statsManager = sfs.getStatsManager();

        return this;
    }

    @Override
    protected void sample()
    {
        // An exception in one sample is logged and dropped, so a failed reading or write does not
        // stop later samples. Any last* baselines updated before the failure keep their new
        // values.
        try
        {
            sampleData();
        }
        catch (Exception ex)
        {
            log.warn("Analytics sampling error", ex);
        }
    }

    private void sampleData()
    {
        double _cpuProcess = perfUtil.getProcessCpuLoad();
        double _cpuSystem = perfUtil.getSystemCpuLoad();
        long _memAllocated = perfUtil.getTotMem();
        long _memFree = perfUtil.getFreeMem();
        // Used memory is derived rather than read: 512 MB allocated with 200 MB free gives 312 MB.
        long _memUsed = _memAllocated - _memFree;
        int _activeThreads = perfUtil.getThreadCount();
        // A reading at this instant, not a difference since the previous sample.
        int _ccuCount = sfs.getUserManager().getUserCount();

        // These getters must run before lastIterTime is updated below, because divideByElapsed
        // measures from the previous sample's lastIterTime. Moving that update above them would
        // make the elapsed time round to 0 and every rate 0.
        long _txRateIn = getTxRateIn();
        long _txRateOut = getTxRateOut();

        long _tcpRateIn = getTcpRateIn();
        long _tcpRateOut = getTcpRateOut();

        long _udpRateIn = getUdpRateIn();
        long _udpRateOut = getUdpRateOut();

        long _wsRateIn = getWsRateIn();
        long _wsRateOut = getWsRateOut();

        long _httpRateIn = getHttpRateIn();
        long _httpRateOut = getHttpRateOut();

        // Dropped counts are differences since the previous sample and are not divided by elapsed
        // time, so they are counts per sample rather than per second.
        long _tcpDroppedOut = getTcpDroppedOut();
        long _udpDroppedOut = getUdpDroppedOut();
        // Queue loads are instantaneous readings from perfUtil and are summed as they are.
        int _outTcpQueue = perfUtil.getTcpOutQueueLoad();
        int _outUdpQueue = perfUtil.getUdpOutQueueLoad();

        perfData.update(
                _cpuProcess, _cpuSystem, _memAllocated, _memUsed, _memFree, _activeThreads, _ccuCount, _txRateIn, _txRateOut,
                _tcpRateIn, _tcpRateOut, _udpRateIn, _udpRateOut, _wsRateIn, _wsRateOut, _httpRateIn, _httpRateOut, _tcpDroppedOut,
                _udpDroppedOut, _outTcpQueue, _outUdpQueue
        );

        lastIterTime = System.currentTimeMillis();

        // With MAX_ITERATIONS at 5, the fifth call writes a record and the sixth starts the new
        // window at iterCount 1.
        if (perfData.iterCount >= MAX_ITERATIONS)
        {
            // The window is swapped before writing. If writeData throws, the five summed samples
            // are already discarded and the next sample starts the new window.
            PerfData oldData = perfData;
            perfData = new PerfData();

            // One record per window, carrying the server id and then the averages in the same
            // order as the update parameters.
            storage.writeData(List.of(new PerformanceData(
                    getServerId(),
                    oldData.avgCpuProcess(),
                    oldData.avgCpuSystem(),
                    oldData.avgMemAllocated(),
                    oldData.avgMemUsed(),
                    oldData.avgMemFree(),
                    oldData.avgActiveThreads(),
                    oldData.avgCCUCount(),
                    oldData.avgTxRateIn(),
                    oldData.avgTxRateOut(),
                    oldData.avgTcpRateIn(),
                    oldData.avgTcpRateOut(),
                    oldData.avgUdpRateIn(),
                    oldData.avgUdpRateOut(),
                    oldData.avgWsRateIn(),
                    oldData.avgWsRateOut(),
                    oldData.avgHttpRateIn(),
                    oldData.avgHttpRateOut(),
                    oldData.avgTcpDroppedOut(),
                    oldData.avgUdpDroppedOut(),
                    oldData.avgOutTcpQueue(),
                    oldData.avgOutUdpQueue()
            )));
        }
    }


    // Network usage stuff
    long lastTxRateIn = -1;
    /**
     * Each last* field holds the previous raw counter reading for its getter; -1 marks that no
     * reading has been taken yet, so the next call only stores a baseline.
     */
    long lastTxRateOut = -1;

    long lastTcpRateIn = -1;
    long lastTcpRateOut = -1;

    long lastUdpRateIn = -1;
    long lastUdpRateOut = -1;

    long lastWSRateIn = -1;
    long lastWSRateOut = -1;

    long lastHttpRateIn = -1;
    long lastHttpRateOut = -1;

    long lastTcpDroppedOut = -1;
    long lastUdpDroppedOut = -1;

    long getTxRateIn()
    {
        long txRateIn = 0;

        // The first call stores the baseline and reports 0; later calls report the increase since
        // the previous call. Example: readings of 10,000 then 70,000 bytes with 60 s between
        // samples give 60,000 / 60 = 1,000 bytes per second.
        if (lastTxRateIn < 0)
            lastTxRateIn = statsManager.getTotalInBytes();
        else
        {
            long currValue = statsManager.getTotalInBytes();

            txRateIn = currValue - lastTxRateIn;
            lastTxRateIn = currValue;
        }

        return divideByElapsed(txRateIn);
    }

    long getTxRateOut()
    {
        long txRateOut = 0;

        if (lastTxRateOut < 0)
            lastTxRateOut = statsManager.getTotalOutBytes();
        else
        {
            long currValue = statsManager.getTotalOutBytes();

            txRateOut = currValue - lastTxRateOut;
            lastTxRateOut = currValue;
        }

        return divideByElapsed(txRateOut);
    }

    /**
     * Same baseline-and-difference pattern as getTxRateIn, applied here to the stats manager's TCP
     * input counter; the getters that follow repeat it for their own counters.
     */
    long getTcpRateIn()
    {
        long tcpRateIn = 0;

        if (lastTcpRateIn < 0)
            lastTcpRateIn = statsManager.getTotalTcpInBytes();
        else
        {
            long currValue = statsManager.getTotalTcpInBytes();

            tcpRateIn = currValue - lastTcpRateIn;
            lastTcpRateIn = currValue;
        }

        return divideByElapsed(tcpRateIn);
    }

    long getTcpRateOut()
    {
        long tcpRateOut = 0;

        if (lastTcpRateOut < 0)
            lastTcpRateOut = statsManager.getTotalTcpOutBytes();
        else
        {
            long currValue = statsManager.getTotalTcpOutBytes();

            tcpRateOut = currValue - lastTcpRateOut;
            lastTcpRateOut = currValue;
        }

        return divideByElapsed(tcpRateOut);
    }

    long getUdpRateIn()
    {
        long udpRateIn = 0;

        if (lastUdpRateIn < 0)
            lastUdpRateIn = statsManager.getTotalUdpInBytes();
        else
        {
            long currValue = statsManager.getTotalUdpInBytes();

            udpRateIn = currValue - lastUdpRateIn;
            lastUdpRateIn = currValue;
        }

        return divideByElapsed(udpRateIn);
    }

    long getUdpRateOut()
    {
        long udpRateOut = 0;

        if (lastUdpRateOut < 0)
            lastUdpRateOut = statsManager.getTotalUdpOutBytes();
        else
        {
            long currValue = statsManager.getTotalUdpOutBytes();

            udpRateOut = currValue - lastUdpRateOut;
            lastUdpRateOut = currValue;
        }

        return divideByElapsed(udpRateOut);
    }

    long getWsRateIn()
    {
        long wsRateIn = 0;

        if (lastWSRateIn < 0)
            lastWSRateIn = statsManager.getTotalWsInBytes();
        else
        {
            long currValue = statsManager.getTotalWsInBytes();

            wsRateIn = currValue - lastWSRateIn;
            lastWSRateIn = currValue;
        }

        return divideByElapsed(wsRateIn);
    }

    long getWsRateOut()
    {
        long wsRateOut = 0;

        if (lastWSRateOut < 0)
            lastWSRateOut = statsManager.getTotalWsOutBytes();
        else
        {
            long currValue = statsManager.getTotalWsOutBytes();

            wsRateOut = currValue - lastWSRateOut;
            lastWSRateOut = currValue;
        }

        return divideByElapsed(wsRateOut);
    }

    long getHttpRateIn()
    {
        long httpRateIn = 0;

        // The Http rates are computed from the stats manager's getTotalBbInBytes and
        // getTotalBbOutBytes counters.
        if (lastHttpRateIn < 0)
            lastHttpRateIn = statsManager.getTotalBbInBytes();
        else
        {
            long currValue = statsManager.getTotalBbInBytes();

            httpRateIn = currValue - lastHttpRateIn;
            lastHttpRateIn = currValue;
        }

        return divideByElapsed(httpRateIn);
    }

    long getHttpRateOut()
    {
        long httpRateOut = 0;

        if (lastHttpRateOut < 0)
            lastHttpRateOut = statsManager.getTotalBbOutBytes();
        else
        {
            long currValue = statsManager.getTotalBbOutBytes();

            httpRateOut = currValue - lastHttpRateOut;
            lastHttpRateOut = currValue;
        }

        return divideByElapsed(httpRateOut);
    }

    long getTcpDroppedOut()
    {
        long tcpDroppedOut = 0;

        // This counter comes from perfUtil rather than the stats manager; the first call reports
        // 0.
        if (lastTcpDroppedOut < 0)
            lastTcpDroppedOut = perfUtil.getTcpDroppedOut();
        else
        {
            long currValue = perfUtil.getTcpDroppedOut();

            tcpDroppedOut = currValue - lastTcpDroppedOut;
            lastTcpDroppedOut = currValue;
        }

        // Returned without divideByElapsed, so the window average is the mean number of drops per
        // sample.
        return tcpDroppedOut;
    }

    long getUdpDroppedOut()
    {
        long udpDroppedOut = 0;

        if (lastUdpDroppedOut < 0)
            lastUdpDroppedOut = perfUtil.getUdpDroppedOut();
        else
        {
            long currValue = perfUtil.getUdpDroppedOut();

            udpDroppedOut = currValue - lastUdpDroppedOut;
            lastUdpDroppedOut = currValue;
        }

        return udpDroppedOut;
    }

    /**
     * Seconds since the previous sample, rounded to the nearest whole second: 2999 ms gives 3.
     */
    private int getElapsedSeconds()
    {
        // lastIterTime still holds the previous sample's time while the rate getters run. Each
        // getter calls this separately, so the rates in one sample can see slightly different
        // elapsed times.
        long elapsedMillis = System.currentTimeMillis() - lastIterTime;
        return (int) Math.round(elapsedMillis / 1000.0);
    }

    /**
     * Returns 0 when less than half a second has passed, which also keeps the division from
     * using zero.
     */
    private long divideByElapsed(long inValue)
    {
        int elapsed = getElapsedSeconds();
        // Example: 120,000 bytes over 59,600 ms rounds to 60 s and gives 2,000 bytes per second.
        return elapsed > 0 ? inValue / elapsed : 0;
    }
}
