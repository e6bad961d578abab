/*
 * Drives a PerformanceDataSampler by hand: it is built with a one-hour interval so the scheduler
 * does not fire during the test, and sample is called directly five times, each after one scripted
 * step. The table must stay empty before each call, and after the fifth exactly one row of batch
 * averages must exist.
 */
package com.smartfoxserver.analytics.sampler;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.analytics.DBDataStorage;
import com.smartfoxserver.util.TaskScheduler;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;

import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class PerformanceDataSamplerTest
{
	@Test
	void everyFifthSampleWritesTheAveragesOfTheBatch() throws Exception
	{
		SmartFoxServer sfs = TestServer.boot();
		TaskScheduler scheduler = new TaskScheduler();
		PerformanceDataSampler sampler = (PerformanceDataSampler) new PerformanceDataSampler(new DBDataStorage(sfs.getEmbeddeDB().getDBManager()), scheduler, 3600).init(null);

		// Users 1, 1, 2, 2, 3 average 1; the last login's reply is the only traffic, over 1.9 s that count as 2
		String[] before = { "login BasicExamples u1", "#", "login BasicExamples u2", "#", "login BasicExamples u3" };
		long start = System.currentTimeMillis();
		for (int i = 0; i < 5; i++)
		{
			assertEquals(0, count(sfs), "rows before sample " + (i + 1));
			if (i == 4)
				Thread.sleep(1900);
			play(before[i]);
			sampler.sample();
		}
		// Stops the scheduler so the sampler's periodic task ends with the test.
		scheduler.destroy();

		try (Connection conn = sfs.getEmbeddeDB().getDBManager().getConnection();
			 ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM SFS3.PERF_DATA"))
		{
			assertTrue(rs.next());
			// The row is stamped when it is written, which happens after the 1.9 s pause, so it
			// cannot predate start + 1900.
			assertTrue(rs.getLong("TIME_STAMP") >= start + 1900 && rs.getLong("TIME_STAMP") <= System.currentTimeMillis());
			assertEquals(1, rs.getInt("CCU_COUNT"));
			int reply = "login {\"zone\":\"BasicExamples\",\"data\":{}}".length();
			// The reply bytes over the 2 counted seconds give the last sample's rate; averaging it
			// with four zero-rate samples divides by 5, and integer division truncates at each
			// step.
			assertEquals(reply / 2 / 5, rs.getLong("TX_RATE_OUT"));
			assertEquals(reply / 2 / 5, rs.getLong("TCP_RATE_OUT"));
			assertEquals(0, rs.getLong("TX_RATE_IN"));
			assertFalse(rs.next());
		}
	}

	/**
	 * Counts performance rows over a fresh connection per call.
	 */
	private static int count(SmartFoxServer sfs) throws Exception
	{
		try (Connection conn = sfs.getEmbeddeDB().getDBManager().getConnection();
			 ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM SFS3.PERF_DATA"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}
}
