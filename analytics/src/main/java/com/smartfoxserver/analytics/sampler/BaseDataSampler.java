package com.smartfoxserver.analytics.sampler;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.analytics.IDataStorage;
import com.smartfoxserver.util.TaskScheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs sample() on the scheduler every intervalSecs seconds once init has been called, until
 * destroy.
 */
public abstract class BaseDataSampler
{
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final IDataStorage storage;

    private final TaskScheduler scheduler;
    private final int intervalSecs;
    private ScheduledFuture<?> task;

    public BaseDataSampler(IDataStorage storage, TaskScheduler scheduler, int intervalSecs)
    {
        this.storage = storage;
        this.scheduler = scheduler;
        this.intervalSecs = intervalSecs;
    }

    /**
     * The first sample runs one interval after this call, so a subclass may finish its own setup
     * after calling super.init.
     */
    public BaseDataSampler init(Object params)
    {
        task = scheduler.scheduleAtFixedRate(this::sample, intervalSecs, intervalSecs, TimeUnit.SECONDS);
        return this;
    }

    public void destroy()
    {
        if (task != null)
            task.cancel(false);
    }

    protected abstract void sample();

    protected String getServerId()
    {
        return SmartFoxServer.getInstance().getConfigurator().getServerSettings().serverName;
    }
}
