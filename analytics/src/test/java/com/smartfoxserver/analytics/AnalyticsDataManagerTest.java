/*
 * Boots a test server before each test, drives it with scripted logins and logouts through play,
 * and checks what analytics stored by querying the database directly through rows. The tests cover
 * the grouping of logouts into one row per hour and client, resetDatabase emptying the data while
 * the country lookup stays, and the performance sampler starting on restart at the configured
 * interval.
 */
package com.smartfoxserver.analytics;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class AnalyticsDataManagerTest
{
	private SmartFoxServer sfs;

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
	}

	/**
	 * Reads every row of a query as a list of column values in column order, opening and closing
	 * its own connection on each call.
	 */
	static List<List<Object>> rows(String sql) throws SQLException
	{
		List<List<Object>> rows = new ArrayList<>();
		try (Connection conn = SmartFoxServer.getInstance().getAnalyticsDataManager().getDBManager().getConnection();
			 ResultSet rs = conn.createStatement().executeQuery(sql))
		{
			while (rs.next())
			{
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	void logoutIsRecordedInTheRowOfItsHour() throws Exception
	{
		// Taken before the logins, and hourAfter after the checks, so a run that crosses an hour
		// boundary still accepts either stamp.
		long hour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
		play("login BasicExamples bob ip=10.0.0.5 client=Unity:2.1.0:beta", "login BasicExamples carol ip=10.1.2.3 client=Unity:2.1.0:beta",
				"login BasicExamples bot type=npc ip=10.0.0.6", "login BasicExamples dan ip=203.0.113.9");
		// Keeps the sessions open at least 20 ms each, so bob's and carol's durations sum to 40 ms
		// or more.
		Thread.sleep(20);
		play("logout bob", "logout carol", "logout bot", "logout dan");

		List<List<Object>> rows = rows("SELECT ZONE, COUNTRY, CLIENT_PLATFORM, CLIENT_VERSION, COUNTER, DURATION, TIME_STAMP, SERVER_ID " +
				"FROM ANALYTICS.LOGOUT ORDER BY COUNTER DESC, CLIENT_PLATFORM DESC");
		// Bob and carol share zone, country and client, so they merge into one row with counter 2;
		// the other two logins each form a row of counter 1, giving three rows.
		assertEquals(3, rows.size(), rows.toString());
		assertEquals(List.of("BasicExamples", "DE", "Unity", "2.1.0:beta", 2), rows.get(0).subList(0, 5));
		assertTrue((Long) rows.get(0).get(5) >= 40, rows.toString());
		assertEquals(List.of("BasicExamples", "", "Unknown", "", 1), rows.get(1).subList(0, 5));
		assertEquals(List.of("BasicExamples", "", "", "", 1), rows.get(2).subList(0, 5));
		long hourAfter = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
		for (List<Object> row : rows)
			assertTrue(List.of(hour, hourAfter).contains(row.get(6)) && row.get(7).equals("Test Server"), row.toString());
	}

	@Test
	void resetEmptiesTheDataAndKeepsTheCountries() throws Exception
	{
		String italy = "SELECT * FROM ANALYTICS.COUNTRY WHERE COUNTRY = 'IT'";
		play("login BasicExamples bob", "logout bob");
		assertEquals(1, rows("SELECT * FROM ANALYTICS.LOGOUT").size());
		assertEquals(List.of(List.of("IT", "Italy")), rows(italy));

		sfs.getAnalyticsDataManager().resetDatabase();
		assertEquals(List.of(), rows("SELECT * FROM ANALYTICS.LOGOUT"));
		assertEquals(List.of(List.of("IT", "Italy")), rows(italy));
	}

	@Test
	void samplerStartsWithTheServerAtTheIntervalOfTheSettings() throws Exception
	{
		sfs.getConfigurator().getServerSettings().analytics.samplingIntervalSecs = 1;
		sfs.getConfigurator().saveServerSettings(false);
		sfs.restart();
		long start = System.currentTimeMillis();
		play("login BasicExamples bob", "login BasicExamples ann");

		List<List<Object>> rows = List.of();
		// Polls every 100 ms, up to 80 times (about 8 s), until the first performance row appears.
		for (int i = 0; i < 80 && rows.isEmpty(); i++)
		{
			Thread.sleep(100);
			rows = rows("SELECT TIME_STAMP, CCU_COUNT, MEM_ALLOC, MEM_USED, ACTIVE_THREADS FROM SFS3.PERF_DATA");
		}
		assertEquals(1, rows.size(), rows.toString());
		long ts = (Long) rows.get(0).get(0);
		// With a 1 s interval and five samples per row, the first write comes about 5 s after
		// restart; 4500 ms leaves slack for scheduling jitter.
		assertTrue(ts >= start + 4500 && ts <= System.currentTimeMillis(), rows.toString());
		// Both users are logged in before the first sample, so every sample counts 2 and so does
		// their average.
		assertEquals(2, rows.get(0).get(1));
		assertTrue((Long) rows.get(0).get(2) > (Long) rows.get(0).get(3) && (Integer) rows.get(0).get(4) > 0, rows.toString());
	}
}
