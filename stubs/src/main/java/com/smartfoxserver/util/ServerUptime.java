// Stand-in for the host server's uptime value: the time elapsed since the server started, split into days, hours, minutes and seconds.
package com.smartfoxserver.util;

public class ServerUptime
{
	private final int days;
	private final int hours;
	private final int minutes;
	private final int seconds;

	// The elapsed time is taken once here, so the four parts always belong together
	public ServerUptime(long startTimeMillis)
	{
		long totalSecs = Math.max(0, System.currentTimeMillis() - startTimeMillis) / 1000;

		days = (int) (totalSecs / 86400);
		hours = (int) (totalSecs % 86400 / 3600);
		minutes = (int) (totalSecs % 3600 / 60);
		seconds = (int) (totalSecs % 60);
	}

	public int getDays()
	{
		return days;
	}

	public int getHours()
	{
		return hours;
	}

	public int getMinutes()
	{
		return minutes;
	}

	public int getSeconds()
	{
		return seconds;
	}
}
