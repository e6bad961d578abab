/*
 * Drives a freshly booted server through scripted client actions and checks the analytics figures
 * that the admin Analytics module then reports for them. Before each test, the boot hook logs the
 * administrator in, selects the Analytics module, initialises it and empties its data, so the
 * figures count only what the test itself plays. The helper metrics builds a getData request over
 * a range around today and flattens the data replies into "id value" text. The helper table
 * returns the sorted rows of a named table. Both read the text lines that play returns.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

/**
 * What the analytics part records from real use, read back through the Analytics module: each test logs the
 * administrator in, empties the analytics data, plays client actions and asks for today's figures.
 */
class AnalyticsCollectorsTest
{
	/**
	 * The main range runs from yesterday's midnight to 23:00 tomorrow, so rows stamped during the
	 * test fall inside it even if the day changes mid-run; no compare range is given.
	 */
	private static final String RANGE = "\"range\":{\"mfrom\":\"" + LocalDate.now().minusDays(1) + "T00:00:00\",\"mto\":\"" + LocalDate.now().plusDays(1) + "T23:00:00\"}";
	/**
	 * Two login scripts with an address and a client given as platform:version; the expectations
	 * below tally bob's address under DE and ann's under FR.
	 */
	private static final String BOB = "login BasicExamples bob ip=10.0.0.5 client=Unity:2.1.0", ANN = "login BasicExamples ann ip=192.168.1.7 client=JavaScript:1.5";

	private SmartFoxServer sfs;

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
		// Order matters: the administrator logs in before the module is selected, and resetDb runs
		// last so every later count starts from an empty store.
		play("login admin sfsadmin sfsadmin", "var sfsadmin mod Analytics", "send sfsadmin analytics.doInit {}", "send sfsadmin analytics.resetDb {}");
	}

	/** Every metric of the replies as "main" or "main/main_f" (main_f under the filter, when given). */
	private static String metrics(String filter, String... ids)
	{
		// A filter is given as "name=value" and split at the '=' into the filter object; the
		// metrics object is opened here and filled below.
		StringBuilder request = new StringBuilder(RANGE + (filter != null ? ",\"filter\":{\"name\":\"" + filter.split("=")[0] + "\",\"value\":\"" + filter.split("=")[1] + "\"}" : "") + ",\"metrics\":{");
		// Each metric asks for the main value, and for the filtered main value only when a filter
		// is given; both compare flags stay false, and each entry ends with a comma.
		for (String id : ids)
			request.append('"').append(id).append("\":[true,").append(filter != null).append(",false,false],");
		JSONObject all = new JSONObject();
		// The substring drops the last entry's trailing comma before the two closing braces; the
		// answer may arrive as several data lines, which are merged.
		for (String line : play("send sfsadmin analytics.getData {" + request.substring(0, request.length() - 1) + "}}"))
		{
			if (line.startsWith("sfsadmin <- analytics.data "))
			{
				JSONObject part = new JSONObject(line.substring(line.indexOf('{'))).getJSONObject("metrics");
				// A later data line that repeats a metric id overwrites the earlier value.
				part.keySet().forEach(k -> all.put(k, part.getJSONObject(k).get("main") + (filter != null ? "/" + part.getJSONObject(k).get("main_f") : "")));
			}
		}
		StringBuilder values = new StringBuilder();
		// Values are joined in the order the ids were asked for; opt yields null for an id no
		// reply carried, which appends as the text "null".
		for (String id : ids)
			values.append(values.isEmpty() ? "" : ", ").append(id).append(' ').append(all.opt(id));
		return values.toString();
	}

	/** The rows of a data table, each cut to its first columns. */
	private static List<String> table(String table, int columns)
	{
		// The request names only the table and no metrics; the reply line is the one with the data
		// prefix.
		String line = find(play("send sfsadmin analytics.getData {" + RANGE + ",\"table\":\"" + table + "\"}"), "sfsadmin <- analytics.data ");
		List<String> rows = new ArrayList<>();
		for (Object row : new JSONObject(line.substring(line.indexOf('{'))).getJSONObject("table").getJSONArray("data"))
			rows.add(new JSONArray(((JSONArray) row).toList().subList(0, columns)).toString());
		rows.sort(null);
		return rows;
	}

	@Test
	void visitsCountEveryLoginAndNewVisitorsTheFirstOfEachNameByZoneClientAndCountry()
	{
		// Five logins from four names: bob logs in, out and in again, and npc logs in with no
		// address or client.
		play(BOB, ANN, "login BasicExamples cid ip=10.0.0.9 client=Unity:2.1.0", "login BasicExamples npc type=npc", "logout bob", BOB);

		// visits 5 counts every login, while unique and new visitors are 4 because bob counts
		// once; contacts is 4, one short of visits.
		assertEquals("contacts 4, visits 5, uVisitors 4, nVisitors 4", metrics(null, "contacts", "visits", "uVisitors", "nVisitors"));
		// Under DE the figures 3 and 2 match bob's two logins and cid's one, from two distinct
		// names.
		assertEquals("contacts 4/3, visits 5/3, uVisitors 4/2, nVisitors 4/2", metrics("country=DE", "contacts", "visits", "uVisitors", "nVisitors"));
		assertEquals("visits 5/3, uVisitors 4/2", metrics("client=Unity:2.1.0", "visits", "uVisitors"));
		assertEquals("visits 5/1, uVisitors 4/1", metrics("client=JavaScript", "visits", "uVisitors"));
		// Only the one zone appears, carrying the same 5 visits and 4 unique and new visitors as
		// the metrics above.
		assertEquals(List.of("[\"BasicExamples\",5,4,4,100]"), table("application", 5));
		assertEquals(List.of("[\"\",\"\",1,1,1]", "[\"JavaScript\",\"1.5\",1,1,1]", "[\"Unity\",\"2.1.0\",3,2,2]"), table("technology", 5));
		// The row with an empty code and null name holds the npc login, which had no address.
		assertEquals(List.of("[\"\",null,1,1,1]", "[\"DE\",\"Germany\",3,2,2]", "[\"FR\",\"France\",1,1,1]"), table("demographics", 5));
	}

	@Test
	void roomsCountByKindJoinsByCountryAndZoneAndRemovalsAddTheRoomsLife() throws Exception
	{
		play(BOB, ANN);
		for (String settings : List.of("{\"name\":\"name\",\"value\":\"Arena\"},{\"name\":\"isGame\",\"value\":true}", "{\"name\":\"name\",\"value\":\"Chat\"}"))
			play("send sfsadmin zoneMonitor.createRoom {\"zName\":\"BasicExamples\",\"settings\":[" + settings + "]}");
		play("join bob Arena", "join ann The Lobby", "join bob The Lobby");
		// The pause keeps Chat alive at least 300 ms before removal, the lower bound the duration
		// check relies on.
		Thread.sleep(300);
		play("send sfsadmin zoneMonitor.removeRoom {\"zone\":\"BasicExamples\",\"room\":\"Chat\"}");

		// Two rooms were created, one a game, so %games is 50; the three joins are bob's two and
		// ann's one.
		assertEquals("rooms 2, %games 50, joins 3", metrics(null, "rooms", "%games", "joins"));
		// Under DE only bob's two joins remain.
		assertEquals("joins 3/2", metrics("country=DE", "joins"));
		assertEquals("rooms 2/2, joins 3/3", metrics("zone=BasicExamples", "rooms", "joins"));
		// The reply text is "avgRoomDur N"; N must lie between the 300 ms pause and 5 seconds.
		long duration = Long.parseLong(metrics(null, "avgRoomDur").split(" ")[1]);
		assertTrue(duration >= 300 && duration < 5000, "avgRoomDur " + duration);
	}

	@Test
	void anExceptionThatAHandlerThrowsCountsByTypeAndMessage()
	{
		// The third output line must be the moderator's error reply, which the expected count then
		// shows as one recorded exception of the class named below.
		assertTrue(play("login admin moderator moderator", "send moderator admin.halt {}").get(2).startsWith("moderator !! send: "));

		assertEquals("exceptions 1, uExceptions 1", metrics(null, "exceptions", "uExceptions"));
		String type = "com.smartfoxserver.admin.exceptions.IllegalRequestException";
		assertEquals("exceptions 1/1", metrics("exception=" + type, "exceptions"));
		// The exceptions table gives type, message and count.
		assertEquals(List.of("[\"" + type + "\",\"Administrator 'moderator' is not allowed to halt or restart this SmartFoxServer instance\",1]"), table("exceptions", 3));
	}

	@Test
	void theSamplerAveragesTheUsersOfEachZoneAndTheServerAndTheDashboardShowsTheTraffic() throws Exception
	{
		// A one-second sampling interval is saved and the server restarted so it applies; the
		// administrator then logs in again, without a resetDb this time.
		sfs.getConfigurator().getServerSettings().analytics.samplingIntervalSecs = 1;
		sfs.getConfigurator().saveServerSettings(false);
		sfs.restart();
		play("login admin sfsadmin sfsadmin", "var sfsadmin mod Analytics", "send sfsadmin analytics.doInit {}", BOB, ANN);

		// Polls up to 80 rounds 100 ms apart, sending dashboard.init each round, until both tables
		// hold a row; the product stays zero while either is empty.
		for (int i = 0; i < 80 && count("ANALYTICS.CONCURRENT_USERS") * count("SFS3.PERF_DATA") == 0; i++)
		{
			Thread.sleep(100);
			play("send sfsadmin dashboard.init {}");
		}
		// Three users are online: the administrator, bob and ann; the zone figure of 2 leaves the
		// administrator out.
		assertEquals("avgCcu 3, peakCcu 3", metrics(null, "avgCcu", "peakCcu"));
		assertEquals("avgCcu 3/2, peakCcu 3/2", metrics("zone=BasicExamples", "avgCcu", "peakCcu"));

		String rtData = find(play("send sfsadmin dashboard.getRtData {\"rtsm\":5}"), "sfsadmin <- dashboard.rtData ");
		JSONObject history = new JSONObject(rtData.substring(rtData.indexOf('{')));
		// The first entries of the inbound and outbound histories must be positive.
		assertTrue(history.getJSONArray("nInH").getLong(0) > 0 && history.getJSONArray("nOutH").getLong(0) > 0, rtData);
	}

	/**
	 * Counts the rows of a table given with its schema, opening and closing a connection from the
	 * analytics database manager on each call.
	 */
	private int count(String table) throws Exception
	{
		try (Connection conn = sfs.getAnalyticsDataManager().getDBManager().getConnection();
			 ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM " + table))
		{
			rs.next();
			return rs.getInt(1);
		}
	}
}
