package com.smartfoxserver.analytics.sampler;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.analytics.data.CCUData;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.util.TaskScheduler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples the users of each zone and of the whole server each interval and writes their averages,
 * one CCUData record per zone and one for the whole server (zone ""), every MAX_ITERATIONS samples.
 */
public class CCUDataSampler extends BaseDataSampler
{
    /**
     * Number of samples averaged into each stored record, as in PerformanceDataSampler.
     */
    private final int MAX_ITERATIONS = 5;

    /**
     * Running sums of one batch of samples by zone name; iterCount is how many samples have been
     * added so far.
     */
    private Map<String, Integer> ccuCounts = new HashMap<>();
    private int iterCount = 0;

    public CCUDataSampler(IDataStorage storage, TaskScheduler scheduler, int intervalSecs)
    {
        super(storage, scheduler, intervalSecs);
    }

    /**
     * Exceptions are logged and not rethrown, so one failed sample does not reach the scheduler.
     */
    @Override
    protected void sample()
    {
        try
        {
            sampleData();
        }
        catch (Exception ex)
        {
            log.warn("Analytics CCU sampling error", ex);
        }
    }

    private void sampleData()
    {
        SmartFoxServer sfs = SmartFoxServer.getInstance();

        for (Zone zone : sfs.getZoneManager().getZoneList())
            ccuCounts.merge(zone.getName(), zone.getUserCount(), Integer::sum);

        ccuCounts.merge("", sfs.getUserManager().getUserCount(), Integer::sum);
        iterCount++;

        if (iterCount >= MAX_ITERATIONS)
        {
            // The batch is replaced before writing, so a failed write does not repeat on every
            // sample. Whole-number averages truncate, as PerformanceDataSampler's do.
            Map<String, Integer> oldCounts = ccuCounts;
            int oldIterCount = iterCount;
            ccuCounts = new HashMap<>();
            iterCount = 0;

            long timeStamp = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
            List<CCUData> data = oldCounts.entrySet().stream()
                    .map(e -> new CCUData(timeStamp, getServerId(), e.getKey(), e.getValue() / oldIterCount)).toList();

            storage.writeData(data);
        }
    }
}
