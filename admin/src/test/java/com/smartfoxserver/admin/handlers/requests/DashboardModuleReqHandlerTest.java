/*
 * Boots a test server before each test, logs in an admin user and drives the Dashboard admin
 * handler through text commands sent with play, which returns the output lines. The JSON replies
 * are pulled out of those lines by reply. Some tests write SFS3.PERF_DATA rows straight into the
 * embedded database with insertRows, or drop that table, and send dashboard.init before asking for
 * the realtime or history data. The checks cover the realtime counters and byte deltas, history
 * downsampling, the thread dump and the error reply when the history query fails.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class DashboardModuleReqHandlerTest
{
	/**
	 * Keys that every getHData reply must carry, each holding a JSON string of points; the history
	 * test expects exactly 300 points in each.
	 */
	private static final List<String> SERIES = List.of("ccu", "pCpu", "sCpu", "aMem", "uMem", "trIn", "trOut", "trTcpIn", "trTcpOut",
			"trUdpIn", "trUdpOut", "trWsIn", "trWsOut", "trHttpIn", "trHttpOut", "qTcp", "qUdp");

	private SmartFoxServer sfs;

	@BeforeEach
	void boot() throws Exception
	{
		// Runs before every test, so each test gets its own sfs reference and admin login.
		sfs = TestServer.boot();
		play("login admin sfsadmin sfsadmin", "var sfsadmin mod Dashboard");
	}

	private static JSONObject reply(List<String> out, String cmd)
	{
		// The reply line is "sfsadmin <- dashboard.<cmd> " followed by the JSON body, so
		// everything from the first '{' is parsed; on no match the assertion message shows all
		// output lines.
		String line = find(out, "sfsadmin <- dashboard." + cmd + " ");
		assertNotNull(line, out.toString());
		return new JSONObject(line.substring(line.indexOf('{')));
	}

	/** One PERF_DATA row per time stamp, its CCU_COUNT being its index. */
	private void insertRows(long... timestamps) throws Exception
	{
		// Only TIME_STAMP, CCU_COUNT, CPU_PROC and TX_RATE_IN are set; SERVER_ID takes its ''
		// default and the other columns stay NULL.
		try (Connection conn = sfs.getEmbeddeDB().getDBManager().getConnection();
			 PreparedStatement stmt = conn.prepareStatement("INSERT INTO SFS3.PERF_DATA (TIME_STAMP, CCU_COUNT, CPU_PROC, TX_RATE_IN) VALUES (?, ?, ?, ?)"))
		{
			for (int i = 0; i < timestamps.length; i++)
			{
				stmt.setLong(1, timestamps[i]);
				stmt.setInt(2, i);
				stmt.setDouble(3, 0.25);
				stmt.setLong(4, 10L * i);
				stmt.addBatch();
			}
			stmt.executeBatch();
		}
	}

	@Test
	void initTellsWhetherWebServerManagementIsOn()
	{
		assertFalse(reply(play("send sfsadmin dashboard.init {}"), "init").getBoolean("wsManActive"));
		// Adding "admin" to the Tomcat users between two requests flips wsManActive, so the flag
		// is read from the live settings on each init.
		sfs.getConfigurator().getServerSettings().webServer.tomcatUsers.add("admin");
		assertTrue(reply(play("send sfsadmin dashboard.init {}"), "init").getBoolean("wsManActive"));
	}

	@Test
	void realtimeDataCountsConnectionsAndTrafficWithRatesFromTheSecondRequest() throws Exception
	{
		// Three logins on top of the admin make the ccu of 4 asserted below.
		play("login BasicExamples bob type=websocket", "login BasicExamples eve type=bluebox", "login BasicExamples bot type=npc");
		JSONObject first = reply(play("send sfsadmin dashboard.getRtData {}"), "rtData");
		assertEquals("[4,4,1,1,1]", first.getJSONArray("s").toString());
		assertEquals("[4,4,1,1,1,1]", first.getJSONArray("u").toString());
		assertEquals("[2,2,0]", first.getJSONArray("r").toString());
		assertEquals(4, first.getInt("ccu"));
		// Rates and the history series are absent on the first request, which has no earlier
		// sample to compare with.
		for (String key : List.of("trIn", "trOut", "prIn", "prOut", "rtTs"))
			assertFalse(first.has(key), key);
		JSONObject me = null;
		for (Object thread : first.getJSONArray("thList"))
			me = ((JSONObject) thread).getLong("id") == Thread.currentThread().threadId() ? (JSONObject) thread : me;
		assertEquals(Thread.currentThread().getName(), me.getString("name"));
		assertTrue(first.getLong("tMem") > first.getLong("fMem") && first.getLong("mMem") >= first.getLong("tMem"));
		assertEquals(0, first.getInt("qTcp") + first.getInt("qUdp"));
		assertTrue(first.getDouble("pCpu") <= 1 && first.getDouble("sCpu") <= 1);

		// Lets time pass between the two samples.
		Thread.sleep(5);
		JSONObject second = reply(play("send sfsadmin dashboard.getRtData {}"), "rtData");
		// The bytes received between the two samples must equal the length of the second request's
		// text, "dashboard.getRtData {}", i.e. 22.
		int request = "dashboard.getRtData {}".length();
		JSONArray dtIn1 = first.getJSONArray("dtIn"), dtIn2 = second.getJSONArray("dtIn");
		assertEquals(request, dtIn2.getLong(0) - dtIn1.getLong(0));
		assertEquals(request, dtIn2.getLong(1) - dtIn1.getLong(1));
		assertEquals(0, dtIn2.getLong(3) - dtIn1.getLong(3));
		assertTrue(second.getJSONArray("dtOut").getLong(2) == 0 && second.getJSONArray("dtOut").getLong(3) > 0 && second.getJSONArray("dtOut").getLong(4) > 0);
		assertTrue(second.getJSONArray("trIn").getLong(0) > 0 && second.getJSONArray("trOut").getLong(1) > 0, second.toString());
		assertTrue(second.getJSONArray("prIn").getLong(0) > 0 && second.getJSONArray("prOut").getLong(3) == 0, second.toString());
		assertEquals("[2,0,0]", second.getJSONArray("dp").toList().subList(1, 4).toString().replace(" ", ""));
	}

	@Test
	void rtsmAddsTheRowsOfTheLastMinutes() throws Exception
	{
		long now = System.currentTimeMillis();
		// With rtsm 5 only rows from the last five minutes count: now - 600000 is ten minutes old
		// and now + 60000 is in the future, so only rows 1 and 2 remain, giving CCU 1, 2 and
		// TX_RATE_IN 10, 20.
		insertRows(now - 600_000, now - 120_000, now - 60_000, now + 60_000);
		play("send sfsadmin dashboard.init {}");

		JSONObject data = reply(play("send sfsadmin dashboard.getRtData {\"rtsm\":5}"), "rtData");
		assertEquals(List.of(now - 120_000, now - 60_000), data.getJSONArray("rtTs").toList());
		assertEquals("[1,2]", data.getJSONArray("ccuH").toString());
		assertEquals("[10,20]", data.getJSONArray("nInH").toString());
		assertEquals("[0.25,0.25]", data.getJSONArray("pCpuH").toString());
	}

	@Test
	void historySeriesAreJsonPointsDownsampledTo300() throws Exception
	{
		long[] timestamps = new long[1000];
		// 1000 rows one second apart, at 0 to 999000 ms, with CCU equal to the index.
		for (int i = 0; i < timestamps.length; i++)
			timestamps[i] = i * 1000L;
		insertRows(timestamps);
		play("send sfsadmin dashboard.init {}");

		JSONObject all = reply(play("send sfsadmin dashboard.getHData {\"hFrom\":0,\"hTo\":1000000}"), "hData");
		for (String key : SERIES)
			assertEquals(300, new JSONArray(all.getString(key)).length(), key);
		JSONArray ccu = new JSONArray(all.getString("ccu"));
		// Downsampling keeps the last row, so point 299 is the one at 999000 with CCU 999.
		assertEquals(999000, ccu.getJSONObject(299).getLong("x"));
		assertEquals(999, ccu.getJSONObject(299).getDouble("y"));

		JSONObject few = reply(play("send sfsadmin dashboard.getHData {\"hFrom\":5000,\"hTo\":8000}"), "hData");
		// hTo is exclusive: 5000 to 8000 returns only the rows at 5000, 6000 and 7000; ".0" is
		// stripped because y may come back as a double.
		assertEquals("[{\"x\":5000,\"y\":5},{\"x\":6000,\"y\":6},{\"x\":7000,\"y\":7}]", few.getString("ccu").replace(".0", ""));
		assertEquals("[{\"x\":5000,\"y\":50},{\"x\":6000,\"y\":60},{\"x\":7000,\"y\":70}]", few.getString("trIn").replace(".0", ""));
	}

	@Test
	void threadDumpListsTheThreads()
	{
		String dump = reply(play("send sfsadmin dashboard.getThDump {}"), "thDump").getString("dump");
		assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\" prio=") && dump.contains("\"TaskScheduler\""), dump);
	}

	@Test
	void aFailingHistoryQueryAnswersDataErr() throws Exception
	{
		play("send sfsadmin dashboard.init {}");
		try (Connection conn = sfs.getEmbeddeDB().getDBManager().getConnection())
		{
			// Dropping PERF_DATA makes every history query fail from here on.
			conn.createStatement().execute("DROP TABLE SFS3.PERF_DATA");
		}

		for (String request : List.of("getHData {\"hFrom\":0,\"hTo\":1000}", "getRtData {\"rtsm\":5}"))
		{
			List<String> out = play("send sfsadmin dashboard." + request);
			// Each request yields exactly two lines: the dataErr reply first, then the normal
			// reply, empty for getHData and still holding the live "s" data for getRtData.
			assertEquals(2, out.size(), out.toString());
			assertTrue(reply(out, "dataErr").getString("msg").startsWith("Data history could not be retrieved due to the following error: "), out.toString());
			assertTrue(out.get(1).startsWith("sfsadmin <- dashboard." + (request.startsWith("getH") ? "hData {}" : "rtData {\"s\":")), out.toString());
		}
	}
}
