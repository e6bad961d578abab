/*
 * Seeds the analytics tables with fixed rows and checks what the Analytics module answers for
 * metrics, charts, tables, stop, reset and failing queries. Before each test, a server is booted,
 * rows at four instants t0..t3 are batch-inserted through insert, and then the administrator logs
 * in and initialises the module. Replies come back as text lines: sequence reduces them to command
 * words, metrics merges the data replies, and assertValues and assertSeries compare numbers within
 * 1e-6. The main range covers 1 and 2 June and the compare range 31 May, so t0 rows count only in
 * compare values.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.Main;
import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.admin.analytics.Metric;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Rows at four hours: t0 Friday 31 May 2024 10:00 (the compare day), t1 and t2 Saturday 1 June 10:00 and 11:00, t3 Sunday
 * 2 June 10:00 (t1..t3: the main range). New users (USERS): eve at t0, ann at t1, dan at t3; bob and cid return.
 */
class AnalyticsModuleTest
{
	/**
	 * Two seed instants fall on 1 June and one on 2 June; T0 alone lies in the compare day.
	 */
	private static final String T0 = "2024-05-31T10:00:00", T1 = "2024-06-01T10:00:00", T2 = "2024-06-01T11:00:00", T3 = "2024-06-02T10:00:00";
	private static final String RANGE = range("2024-06-01T00:00:00", "2024-06-02T23:00:00", "2024-05-31T00:00:00", "2024-05-31T23:00:00");
	/** Metric groups in the order the query manager runs them, by their size. */
	private static final int[] GROUPS = {1, 3, 2, 1, 2, 2, 1, 1, 2};
	/** main and compare values of every metric the query manager answers. */
	private static final String MAIN = "contacts 14 1, visits 8 1, uVisitors 4 1, %newVisits2 50 100, nVisitors 2 1, nVisitorsVisits 4 1, "
			+ "avgVisitDur 337 100, avgCcu 5 2, peakCcu 8 2, rooms 7 2, %games 42.857142857 0, avgRoomDur 260 50, joins 9 1, exceptions 7 1, uExceptions 4 1";
	/** Every metric in its four forms: main, main filtered, compare, compare filtered. */
	private static final String ALL = "\"metrics\":{" + Arrays.stream(Metric.values()).map(m -> "\"" + m.getValue() + "\":[true,true,true,true]").collect(Collectors.joining(",")) + "}";

	private SmartFoxServer sfs;

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
		// Worked: contacts main sums the counters from t1 to t3, 2+3+4+5 = 14, and compare is t0's
		// 1; under country IT, main is 2+5 = 7.
		insert("CONNECTION", "TIME_STAMP, COUNTRY, COUNTER", T0, "IT", 1, T1, "IT", 2, T1, "FR", 3, T2, "FR", 4, T3, "IT", 5);
		// Visits main sums 2+1+1+3+1 = 8 with compare 1; the distinct names in the main range are
		// ann, bob, cid and dan, giving 4 unique visitors.
		insert("VISIT", "TIME_STAMP, ZONE, USERNAME, COUNTRY, CLIENT_PLATFORM, CLIENT_VERSION, COUNTER", T0, "Z1", "eve", "IT", "Unity", "1.0", 1,
				T1, "Z1", "ann", "IT", "Unity", "1.0", 2, T1, "Z1", "ann", "IT", "Web", "2.0", 1, T1, "Z2", "bob", "FR", "Web", "2.0", 1,
				T2, "Z1", "cid", "FR", "Unity", "2.0", 3, T3, "Z2", "dan", "IT", "Unity", "1.1", 1);
		// New users in the main range are ann and dan, 2 of the 4 unique visitors, so %newVisits2
		// is 50; ann's 2+1 and dan's 1 visits give nVisitorsVisits 4.
		insert("USERS", "TIME_STAMP, ZONE, USERNAME", T0, "Z1", "eve", T1, "Z1", "ann", T3, "Z2", "dan");
		// Visit duration divides summed durations by summed counters and is expected truncated:
		// (600+300+800+1000)/(2+1+1+4) = 337.5 gives 337, and IT alone gives 1600/6 = 266.
		insert("LOGOUT", "TIME_STAMP, ZONE, COUNTRY, CLIENT_PLATFORM, CLIENT_VERSION, DURATION, COUNTER", T0, "Z1", "IT", "Unity", "1.0", 100, 1,
				T1, "Z1", "IT", "Unity", "1.0", 600, 2, T1, "Z2", "FR", "Web", "2.0", 300, 1, T2, "Z1", "FR", "Unity", "2.0", 800, 1,
				T3, "Z2", "IT", "Unity", "1.1", 1000, 4);
		// Rows with an empty zone hold the server-wide figures: main avgCcu averages 5, 8 and 4 to
		// 5.67, expected as 5, with peakCcu 8; Z2 averages 2 and 4 to 3.
		insert("CONCURRENT_USERS", "TIME_STAMP, ZONE, AVG_CCU", T0, "", 2, T0, "Z1", 2, T1, "", 5, T1, "Z1", 3, T1, "Z2", 2, T2, "", 8, T2, "Z1", 8,
				T3, "", 4, T3, "Z2", 4);
		// Rooms main sums 3+1+2+1 = 7, of which 1+2 = 3 are games, so %games is 3/7 = 42.857; the
		// compare day has no game room, so it is 0.
		insert("ROOM_CREATED", "TIME_STAMP, ZONE, IS_GAME, COUNTER", T0, "Z1", false, 2, T1, "Z1", false, 3, T1, "Z1", true, 1, T2, "Z2", true, 2,
				T3, "Z2", false, 1);
		// avgRoomDur main is (400+900)/(2+3) = 260, compare 50/1 = 50, and Z2 alone 900/3 = 300.
		insert("ROOM_REMOVED", "TIME_STAMP, ZONE, DURATION, COUNTER", T0, "Z1", 50, 1, T1, "Z1", 400, 2, T3, "Z2", 900, 3);
		// Joins main sums 4+2+3 = 9; under IT it is 4+3 = 7, and under Z2 it is 2+3 = 5.
		insert("ROOM_JOINED", "TIME_STAMP, ZONE, COUNTRY, COUNTER", T0, "Z1", "IT", 1, T1, "Z1", "IT", 4, T1, "Z2", "FR", 2, T2, "Z2", "IT", 3);
		// Exceptions main sums 2+1+1+1+2 = 7; uExceptions counts distinct type and message pairs,
		// 4 here; a filter value such as SQL:bad:query joins type and message with a colon.
		insert("EXCEPTION", "TIME_STAMP, TYPE, EXCEPTION, COUNTER", T0, "SQL", "db down", 1, T1, "NPE", "x is null", 2, T1, "SQL", "db down", 1,
				T2, "NPE", "x is null", 1, T2, "NPE", "y is null", 1, T3, "SQL", "bad:query", 2);
		// The login and init follow the inserts, so the module starts over the seeded data.
		play("login admin sfsadmin sfsadmin", "var sfsadmin mod Analytics", "send sfsadmin analytics.doInit {}");
	}

	/** Parameterised inserts of rows of the columns' length; a time stamp is given as local date-time text. */
	private void insert(String table, String columns, Object... values) throws SQLException
	{
		// n is the column count; values are consumed n at a time, each run filling one row.
		int n = columns.split(",").length;
		try (Connection conn = sfs.getAnalyticsDataManager().getDBManager().getConnection();
			 PreparedStatement stmt = conn.prepareStatement("INSERT INTO ANALYTICS." + table + " (" + columns + ") VALUES (" + "?,".repeat(n - 1) + "?)"))
		{
			for (int i = 0; i < values.length; i++)
			{
				// A value is treated as a time stamp only in a row's first column and only as text
				// starting with the seed year; it is stored as epoch milliseconds in the JVM's
				// default zone, the one doInit reports.
				boolean stamp = i % n == 0 && values[i] instanceof String s && s.startsWith("2024");
				stmt.setObject(i % n + 1, stamp ? LocalDateTime.parse((String) values[i]).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() : values[i]);
				// The last column of a run adds the filled row to the batch, and one executeBatch
				// writes all rows.
				if (i % n == n - 1)
					stmt.addBatch();
			}
			stmt.executeBatch();
		}
	}

	private static String range(String mfrom, String mto, String cfrom, String cto)
	{
		// mfrom and mto bound the main range, and cfrom and cto bound the compare range.
		return "\"range\":{\"mfrom\":\"" + mfrom + "\",\"mto\":\"" + mto + "\",\"cfrom\":\"" + cfrom + "\",\"cto\":\"" + cto + "\"}";
	}

	private static List<String> getData(String request)
	{
		return play("send sfsadmin analytics.getData {" + request + "}");
	}

	private static JSONObject json(String line)
	{
		return new JSONObject(line.substring(line.indexOf('{')));
	}

	/** The replies as "cmd" words, "progress:steps" for the progress steps. */
	private static String sequence(List<String> out)
	{
		StringBuilder sb = new StringBuilder();
		for (String line : out)
		{
			// The third space-separated word is the command, e.g. "analytics.progress" cut to
			// "progress"; progress lines also append their steps field.
			String cmd = line.split(" ")[2].substring("analytics.".length());
			sb.append(cmd.equals("progress") ? "progress:" + json(line).getInt("steps") : cmd).append(' ');
		}
		return sb.toString().trim();
	}

	/** Every metric of the data replies in one object. */
	private static JSONObject metrics(List<String> out)
	{
		JSONObject all = new JSONObject();
		for (String line : out)
		{
			if (line.startsWith("sfsadmin <- analytics.data "))
			{
				JSONObject part = json(line).getJSONObject("metrics");
				// A later data line with the same metric id replaces the earlier one.
				part.keySet().forEach(k -> all.put(k, part.get(k)));
			}
		}
		return all;
	}

	private static void assertValues(JSONObject metrics, String expected, String main, String comp)
	{
		for (String entry : expected.split(", "))
		{
			String[] v = entry.split(" ");
			// Each expected entry reads "id main comp", and both numbers are checked against the
			// named forms.
			assertEquals(Double.parseDouble(v[1]), metrics.getJSONObject(v[0]).getDouble(main), 1e-6, v[0] + " " + main);
			assertEquals(Double.parseDouble(v[2]), metrics.getJSONObject(v[0]).getDouble(comp), 1e-6, v[0] + " " + comp);
		}
	}

	@Test
	void doInitAnswersVersionActiveFlagAndTimeZoneAndAnalyticsOffMakesTheModuleInactive() throws Exception
	{
		// The init reply carries the edition text, the active flag and the default time zone id.
		String init = "sfsadmin <- analytics.init {\"version\":\"standard\",\"active\":%s,\"tz\":\"" + TimeZone.getDefault().getID() + "\"}";
		assertEquals(List.of(init.formatted(true)), play("send sfsadmin analytics.doInit {}"));

		// With analytics off after the restart, doInit still answers, now with active false, while
		// getData and resetDb answer with no line at all.
		sfs.getConfigurator().getServerSettings().analytics.isActive = false;
		sfs.getConfigurator().saveServerSettings(false);
		sfs.restart();
		play("login admin sfsadmin sfsadmin");
		assertEquals(List.of(init.formatted(false)), play("send sfsadmin analytics.doInit {}"));
		assertEquals(List.of(), getData(RANGE + ",\"metrics\":{\"visits\":[true,false,false,false]}"));
		assertEquals(List.of(), play("send sfsadmin analytics.resetDb {}"));
	}

	/**
	 * Each row gives the filter name, the value and the expected "id main_f comp_f" entries. Under
	 * zone Z2 the compare day has no visitor, and a percentage over that empty base is expected as
	 * -1. The exception filter leaves the visit figures unfiltered.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"country; IT; contacts 7 1, visits 4 1, uVisitors 2 1, %newVisits2 50 100, nVisitors 2 1, nVisitorsVisits 4 1, avgVisitDur 266 100, joins 7 1",
			"zone; Z2; visits 2 0, uVisitors 2 0, %newVisits2 100 -1, nVisitors 1 0, nVisitorsVisits 1 0, avgVisitDur 260 0, avgCcu 3 0, peakCcu 4 0, "
					+ "rooms 3 0, %games 66.666666667 -1, avgRoomDur 300 0, joins 5 0",
			"client; Unity; visits 6 1, uVisitors 3 1, %newVisits2 50 100, nVisitors 2 1, nVisitorsVisits 3 1, avgVisitDur 342 100",
			"client; Unity:1.0; visits 2 1, uVisitors 1 1, %newVisits2 50 100, nVisitors 1 1, nVisitorsVisits 2 1, avgVisitDur 300 100",
			"exception; NPE; visits 8 1, uVisitors 4 1, %newVisits2 50 100, exceptions 4 0, uExceptions 2 0",
			"exception; SQL:bad:query; visits 8 1, uVisitors 4 1, %newVisits2 50 100, exceptions 2 0, uExceptions 1 0"})
	void metricsAnswerMainFilteredCompareAndCompareFilteredAfterProgressSteps(String filter, String value, String filtered)
	{
		// Every metric is asked for in all four forms under the one filter.
		List<String> out = getData(RANGE + ",\"filter\":{\"name\":\"" + filter + "\",\"value\":\"" + value + "\"}," + ALL);

		StringBuilder expected = new StringBuilder("range");
		// Each group yields four progress lines of its size and then one data line, e.g. "
		// progress:3 progress:3 progress:3 progress:3 data" for the second group; the last word is
		// cut off and checked below.
		for (int size : GROUPS)
			expected.append((" progress:" + size).repeat(4)).append(" data");
		String sequence = sequence(out);
		assertEquals(expected.toString(), sequence.substring(0, sequence.lastIndexOf(' ')), out.toString());
		// The final reply must be complete, with an elapsed time that is not negative.
		assertTrue(json(out.get(out.size() - 1)).getLong("elapsed") >= 0 && sequence.endsWith(" complete"));

		JSONObject metrics = metrics(out);
		// Only 15 metric ids come back although every metric was asked for.
		assertEquals(15, metrics.length(), "rVisitors, rVisitorsVisits, %newVisitors, %retVisitors, %newVisits1 and avgJoins have no query: " + metrics);
		assertValues(metrics, filtered, "main_f", "comp_f");
		// A metric carries filtered forms exactly when the row lists it, so metrics a filter does
		// not narrow answer only main and comp.
		for (String metric : metrics.keySet())
			assertEquals((", " + filtered).contains(", " + metric + " "), metrics.getJSONObject(metric).has("main_f") && metrics.getJSONObject(metric).has("comp_f"), metric);
	}

	@Test
	void metricsWithoutFilterAnswerTheMainAndCompareValues()
	{
		assertValues(metrics(getData(RANGE + "," + ALL)), MAIN, "main", "comp");
	}

	@Test
	void metricsWithoutFilterOrCompareRangeAnswerOnlyTheMainValues()
	{
		// Without a compare range, contacts answers only main even though all four forms were
		// asked for; the two metrics run as two one-step groups.
		List<String> out = getData("\"range\":{\"mfrom\":\"2024-06-01T00:00:00\",\"mto\":\"2024-06-02T23:00:00\"},"
				+ "\"metrics\":{\"contacts\":[true,true,true,true],\"joins\":[true,false,false,false]}");
		assertEquals("range progress:1 data progress:1 data complete", sequence(out));
		assertEquals(new JSONObject("{\"contacts\":{\"main\":14},\"joins\":{\"main\":9}}").toMap(), metrics(out).toMap());

		// Game rooms alone were created at t2
		out = getData("\"range\":{\"mfrom\":\"" + T2 + "\",\"mto\":\"" + T2 + "\"},\"metrics\":{\"rooms\":[true,false,false,false],\"%games\":[true,false,false,false]}");
		// A range whose start equals its end still takes the rows at that instant, and both rooms
		// there are games.
		assertEquals(new JSONObject("{\"rooms\":{\"main\":2},\"%games\":{\"main\":100}}").toMap(), metrics(out).toMap());
	}

	/** Main values in the row's unit (HH 10:00-12:00 on 1 June; DD, WW and MM 31 May to 2 June) and the t0 value (the compare range). */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"contacts; HH; 5,4,0; 1", "visits; DD; 1,7,1; 1", "uVisitors; WW; 4,1; 1", "nVisitors; MM; 1,2; 1", "%newVisits1; DD; 100,42.857142857,100; 100",
			"avgVisitDur; WW; 360,250; 100", "avgCcu; HH; 5,8,0; 2", "exceptions; MM; 1,7; 1", "uExceptions; HH; 2,2,0; 1"})
	void chartsAnswerOneValuePerBucketInTheirUnitForMainAndCompare(String chart, String unit, String y, double t0)
	{
		String days = range("2024-05-31T00:00:00", "2024-06-02T23:00:00", "2024-05-31T00:00:00", "2024-05-31T23:00:00");
		// Each unit row gives the request range and the expected main and compare bucket starts;
		// weeks start on Sunday, so 31 May falls in the week of 26 May, and months start on the
		// first.
		String[][] units = {
				{"HH", range("2024-06-01T10:00:00", "2024-06-01T12:00:00", "2024-05-31T09:00:00", "2024-05-31T10:00:00"),
						"2024-06-01T10:00:00 2024-06-01T11:00:00 2024-06-01T12:00:00", "2024-05-31T09:00:00 2024-05-31T10:00:00"},
				{"DD", days, "2024-05-31T00:00:00 2024-06-01T00:00:00 2024-06-02T00:00:00", "2024-05-31T00:00:00"},
				{"WW", days, "2024-05-26T00:00:00 2024-06-02T00:00:00", "2024-05-26T00:00:00"},
				{"MM", days, "2024-05-01T00:00:00 2024-06-01T00:00:00", "2024-05-01T00:00:00"}};
		String[] u = Arrays.stream(units).filter(row -> row[0].equals(unit)).findFirst().orElseThrow();
		List<String> out = getData(u[1] + ",\"chart\":{\"id\":\"" + chart + "\",\"main\":true,\"comp\":true,\"unit\":\"" + unit + "\"}");
		assertEquals("range data data complete", sequence(out), out.toString());
		// Under HH the compare range spans two hourly buckets, 09:00 with no rows and 10:00
		// holding t0; the other units have a single compare bucket.
		double[] comp = unit.equals("HH") ? new double[]{0, t0} : new double[]{t0};
		// Worked: visits by DD are 1 on 31 May, 2+1+1+3 = 7 on 1 June and 1 on 2 June; %newVisits1
		// on 1 June is ann's 3 new visits out of 7, 42.857; avgVisitDur for the week of 26 May is
		// 1800/5 = 360.
		assertSeries(json(out.get(1)).getJSONObject("chart"), chart, "main", u[2], Arrays.stream(y.split(",")).mapToDouble(Double::parseDouble).toArray());
		assertSeries(json(out.get(2)).getJSONObject("chart"), chart, "comp", u[3], comp);
	}

	/** Daily main values (31 May to 2 June) of each chart under each filter it takes. */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"contacts; country; IT; 1,2,5", "visits; zone; Z2; 0,1,1", "visits; client; Unity; 1,5,1", "visits; client; Unity:1.0; 1,2,0",
			"uVisitors; country; IT; 1,1,1", "uVisitors; client; Unity; 1,2,1", "nVisitors; zone; Z2; 0,0,1", "nVisitors; client; Unity:1.0; 1,1,0",
			"%newVisits1; zone; Z2; 0,0,100", "%newVisits1; client; Unity; 100,40,100", "%newVisits1; client; Unity:1.0; 100,100,0",
			"avgVisitDur; country; IT; 100,300,250", "avgVisitDur; client; Unity; 100,466,250", "avgVisitDur; client; Unity:1.0; 100,300,0",
			"avgCcu; zone; Z2; 0,2,4", "exceptions; exception; NPE; 0,4,0", "uExceptions; exception; SQL:bad:query; 0,0,1"})
	void filteredChartsNarrowEachBucket(String chart, String filter, String value, String y)
	{
		// Only the main series is asked for, by day; e.g. Unity visits on 1 June are ann's 2 and
		// cid's 3, so 5, and their duration is (600+800)/(2+1) = 466 after truncation.
		List<String> out = getData(range("2024-05-31T00:00:00", "2024-06-02T23:00:00", "2024-05-31T00:00:00", "2024-05-31T23:00:00")
				+ ",\"filter\":{\"name\":\"" + filter + "\",\"value\":\"" + value + "\"},\"chart\":{\"id\":\"" + chart + "\",\"main\":true,\"comp\":false,\"unit\":\"DD\"}");
		assertEquals("range data complete", sequence(out), out.toString());
		assertSeries(json(out.get(1)).getJSONObject("chart"), chart, "main", "2024-05-31T00:00:00 2024-06-01T00:00:00 2024-06-02T00:00:00",
				Arrays.stream(y.split(",")).mapToDouble(Double::parseDouble).toArray());
	}

	private static void assertSeries(JSONObject series, String chart, String type, String x, double[] y)
	{
		// Id, type and x labels with quotes removed are compared as one text, so a mismatch shows
		// all three.
		assertEquals(chart + " " + type + " " + x.replace(' ', ','), series.getString("id") + " " + series.getString("type") + " " + series.getJSONArray("x").join(",").replace("\"", ""));
		// The y values may come back as integers or decimals, so each is read as a Number and
		// widened to double.
		double[] actual = series.getJSONArray("y").toList().stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray();
		assertArrayEquals(y, actual, 1e-6, chart + " " + type + " " + series.getJSONArray("y"));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"demographics| [\"FR\",\"France\",4,2,0,0,550]; [\"IT\",\"Italy\",4,2,2,100,266]",
			"technology| [\"Unity\",\"1.0\",2,1,1,100,300]; [\"Unity\",\"1.1\",1,1,1,100,250]; [\"Unity\",\"2.0\",3,1,0,0,800]; [\"Web\",\"2.0\",2,2,1,50,300]",
			"application| [\"Z1\",6,2,1,50,466]; [\"Z2\",2,2,1,50,260]",
			"exceptions| [\"NPE\",\"x is null\",3]; [\"NPE\",\"y is null\",1]; [\"SQL\",\"bad:query\",2]; [\"SQL\",\"db down\",1]"})
	void tablesAnswerOneRowPerKeyOverTheMainRange(String table, String rows)
	{
		// Tables cover only the main range; e.g. the FR row sums bob's 1 and cid's 3 visits to 4
		// from 2 visitors, none new, with duration (300+800)/2 = 550.
		List<String> out = getData(RANGE + ",\"table\":\"" + table + "\"");
		assertEquals("range data complete", sequence(out), out.toString());
		JSONObject data = json(out.get(1)).getJSONObject("table");
		assertEquals(table, data.getString("viewId"));
		List<String> actual = new ArrayList<>();
		data.getJSONArray("data").forEach(row -> actual.add(row.toString()));
		// Rows are sorted as text, so the expected rows are listed in that order.
		actual.sort(null);
		assertEquals(List.of(rows.split("; ")), actual);
	}

	/** The request's replies, analytics.stop being sent at its first progress step. */
	private List<String> getDataStoppedAtFirstStep(String request)
	{
		// The server output is replaced by a stream that discards every line but watches for the
		// first progress line and performs analytics.stop from inside the running request; the
		// flag keeps it to a single stop.
		sfs.setOutput(new PrintStream(OutputStream.nullOutputStream())
		{
			private boolean stopped;

			@Override
			public void println(String line)
			{
				if (!stopped && line.startsWith("sfsadmin <- analytics.progress "))
				{
					stopped = true;
					Main.perform("send sfsadmin analytics.stop {}");
				}
			}
		});
		return getData(request);
	}

	@Test
	void stopSkipsTheMetricGroupsThatRemainAndOnlyThatRequest() throws Exception
	{
		String request = RANGE + ",\"metrics\":{\"contacts\":[true,false,false,false],\"visits\":[true,false,false,false],\"exceptions\":[true,false,false,false]}";
		List<String> out = getDataStoppedAtFirstStep(request);
		// The stop lands during the first group, whose data is still sent; the remaining groups
		// are skipped and complete follows.
		assertEquals("range progress:1 data complete", sequence(out));
		assertEquals("{\"contacts\":{\"main\":14}}", metrics(out).toString());

		// The same request then runs all three groups, so the stop held for the stopped request
		// alone.
		assertEquals("range progress:1 data progress:1 data progress:1 data complete", sequence(getData(request)));

		// A stopped request that then fails does not stop the next one either
		try (Connection conn = sfs.getAnalyticsDataManager().getDBManager().getConnection())
		{
			// Dropping the country column makes the country-filtered joins query fail after its
			// progress step.
			conn.createStatement().execute("ALTER TABLE ANALYTICS.ROOM_JOINED DROP COLUMN COUNTRY");
		}
		out = getDataStoppedAtFirstStep(RANGE + ",\"filter\":{\"name\":\"country\",\"value\":\"IT\"},\"metrics\":{\"joins\":[true,true,false,false]}");
		// The failing request ends with error, sending neither data nor complete.
		assertEquals("range progress:1 error", sequence(out));
		assertEquals("range progress:1 data progress:1 data progress:1 data complete", sequence(getData(request)));
	}

	/** The database's open sessions. */
	private int sessions() throws SQLException
	{
		// Counts the rows of the database's session view, opening its own connection, which the
		// count includes.
		try (Connection conn = sfs.getAnalyticsDataManager().getDBManager().getConnection();
			 ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS"))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void resetDbEmptiesTheDataAndAnSqlErrorAnswersErrorAndClosesItsConnection() throws Exception
	{
		assertEquals(List.of("sfsadmin <- analytics.resetDone {}"), play("send sfsadmin analytics.resetDb {}"));
		try (Connection conn = sfs.getAnalyticsDataManager().getDBManager().getConnection())
		{
			for (String table : List.of("CONNECTION", "VISIT", "USERS", "LOGOUT", "CONCURRENT_USERS", "ROOM_CREATED", "ROOM_REMOVED", "ROOM_JOINED", "EXCEPTION"))
			{
				ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM ANALYTICS." + table);
				rs.next();
				assertEquals(0, rs.getInt(1), table);
			}
			conn.createStatement().execute("DROP TABLE ANALYTICS.ROOM_JOINED");
			conn.createStatement().execute("DROP TABLE ANALYTICS.EXCEPTION");
		}
		// The session count is taken before the failing requests; an equal count afterwards shows
		// each failure closed its connection.
		int sessions = sessions();

		List<String> out = getData(RANGE + ",\"metrics\":{\"visits\":[true,false,false,false],\"joins\":[true,false,false,false]}");
		// Visits, the first group, still answers 0 over the emptied tables before joins fails, and
		// the error text names the dropped table.
		assertEquals("range progress:1 data error", sequence(out));
		assertEquals("{\"visits\":{\"main\":0}}", metrics(out).toString());
		assertTrue(json(find(out, "sfsadmin <- analytics.error ")).getString("error").contains("ROOM_JOINED"), out.toString());
		assertEquals("range error", sequence(getData(RANGE + ",\"chart\":{\"id\":\"exceptions\",\"main\":true,\"comp\":false,\"unit\":\"DD\"}")));
		assertEquals("range error", sequence(getData(RANGE + ",\"table\":\"exceptions\"")));
		assertEquals(sessions, sessions(), "connections of the failed metrics, chart and table");
	}
}
