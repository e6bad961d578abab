// Stand-in for the host server's task scheduler: runs repeating tasks on a scheduled executor.
package com.smartfoxserver.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskScheduler
{
	private final ScheduledExecutorService executor;

	public TaskScheduler()
	{
		executor = Executors.newSingleThreadScheduledExecutor(task ->
		{
			Thread thread = new Thread(task, "TaskScheduler");
			thread.setDaemon(true);
			return thread;
		});
	}

	public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, int delay, int interval, TimeUnit unit)
	{
		return executor.scheduleAtFixedRate(task, delay, interval, unit);
	}

	public void destroy()
	{
		executor.shutdownNow();
	}
}
