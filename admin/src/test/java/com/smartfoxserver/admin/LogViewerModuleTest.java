/*
 * Tests the log viewer module. Each test boots a server, removes the logs folder and the backup
 * folder, and restarts logback. getRunLog, getBakStatus and delBackup answer at once and are read
 * with send, which also asserts which reply command came back. bakRunLog and bakFullLogs zip files
 * in the background and report later, so their results are read with await, which polls the server
 * output. The tests check backups by opening the zip that the status reply lists.
 */
package com.smartfoxserver.admin;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.config.ServerSettings;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class LogViewerModuleTest
{
	/**
	 * The layout the module accepts; with " | " as separator it splits into six columns: date,
	 * time, level, thread, logger and message.
	 */
	private static final String VALID_PATTERN = "%d{yyyy-MM-dd | HH:mm:ss.SSS} | %-5level | %thread | %logger{0} | %msg%n";
	/**
	 * An entry head in that layout, used to write log files by hand; whatever follows it on the
	 * line is the message.
	 */
	private static final String HEAD = "2026-01-02 | 10:00:00.000 | INFO  | main | Ext | ";
	private static final Path LOG = Path.of("logs/server.log");
	/**
	 * Backups are stored under www, so backup paths in replies are relative to www, such as
	 * logs-backup/SFS3_Logs_1.zip.
	 */
	private static final Path BACKUPS = Path.of("www/logs-backup");

	private SmartFoxServer sfs;

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
		// Leftovers of a start in the server folder go; logback starts again on config/logback.xml, so the server logs to a fresh logs/server.log
		FileUtils.deleteDirectory(new File("logs"));
		FileUtils.deleteDirectory(BACKUPS.toFile());
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		context.reset();
		// autoConfig reads config/logback.xml again, so edits made by setLogback only take effect
		// for the module once it reads the file itself.
		new ContextInitializer(context).autoConfig();
		play("login admin sfsadmin sfsadmin", "var sfsadmin mod LogViewer");
	}

	private static JSONObject send(String cmd, String json, String reply)
	{
		List<String> out = play("send sfsadmin logViewer." + cmd + " " + json);
		String line = find(out, "sfsadmin <- logViewer." + reply + " ");
		assertNotNull(line, out.toString());
		// The JSON payload starts at the first '{' after the reply command.
		return new JSONObject(line.substring(line.indexOf('{')));
	}

	/** Waits for the backup thread's line that starts with the prefix. */
	private JSONObject await(String prefix) throws InterruptedException
	{
		// 600 tries with a 100 ms sleep between them give the background backup about a minute to
		// finish.
		for (int i = 0; i < 600; i++)
		{
			// Searches a copy of the output, since the backup thread may still be adding lines.
			String line = find(new ArrayList<>(sfs.getOutput()), prefix);
			if (line != null)
				return new JSONObject(line.substring(line.indexOf('{')));
			Thread.sleep(100);
		}
		// fail always throws; it is written as a return value only so the method compiles.
		return fail("no '" + prefix + "' in " + sfs.getOutput());
	}

	private static Set<String> zipEntries(JSONObject status) throws Exception
	{
		JSONArray files = status.getJSONArray("files");
		// Exactly one listed backup is expected, which works because each boot starts with an
		// empty backup folder.
		assertEquals(1, files.length(), status.toString());
		try (ZipFile zip = new ZipFile(new File("www", files.getJSONObject(0).getString("path"))))
		{
			return zip.stream().map(e -> e.getName()).collect(Collectors.toCollection(TreeSet::new));
		}
	}

	private static void setLogback(String from, String to) throws Exception
	{
		Path config = Path.of("config/logback.xml");
		// If from does not occur in the file, it is written back unchanged.
		Files.writeString(config, Files.readString(config).replace(from, to));
	}

	@Test
	void getRunLogAnswersTheLastEntriesOfTheServerLog()
	{
		// Each trace line is logged at INFO by the AdminExtension logger on the main thread.
		play("trace admin one", "trace admin two", "trace admin three");

		// Asking for 2 of the three traced entries returns the last two, "two" and "three", oldest
		// first.
		JSONObject reply = send("getRunLog", "{\"numEntries\":2}", "runLog");
		JSONArray lines = reply.getJSONArray("lines");
		assertEquals(2, lines.length(), reply.toString());
		assertTrue(lines.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\| \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| INFO  \\| main \\| AdminExtension \\| two"), lines.getString(0));
		assertTrue(lines.getString(1).endsWith(" | AdminExtension | three"), lines.getString(1));
		assertEquals(" | ", reply.getString("sep"));
		assertEquals(6, reply.getInt("cols"));
	}

	@Test
	void continuationLinesJoinTheirEntryAndLongEntriesAreCut() throws Exception
	{
		String longTail = IntStream.rangeClosed(1, 102).mapToObj(i -> "L" + i).collect(Collectors.joining("\n"));
		// The lines without a head are read as follows: "stray line" comes before any entry and is
		// dropped, and "  at b1" joins b. "c on its own line" joins the entry with an empty
		// message with no line break before it. The 102 lines after d join d.
		Files.writeString(LOG, "stray line\n" + HEAD + "a\n" + HEAD + "b\n  at b1\n" + HEAD + "\nc on its own line\n" + HEAD + "d\n" + longTail + "\n");

		JSONArray lines = send("getRunLog", "{\"numEntries\":3}", "runLog").getJSONArray("lines");
		assertEquals(3, lines.length(), lines.toString());
		assertEquals(HEAD + "b\n  at b1", lines.getString(0));
		assertEquals(HEAD + "c on its own line", lines.getString(1));
		// An entry is cut at 100 lines, the head plus 99 continuations; the remaining 102 - 99 = 3
		// lines are counted in a closing note.
		String cut = HEAD + "d" + IntStream.rangeClosed(1, 99).mapToObj(i -> "\nL" + i).collect(Collectors.joining()) + "\n(3 more lines...)";
		assertEquals(cut, lines.getString(2));
	}

	@Test
	void anOtherPatternAnswersRunLogInvWithTheExpectedOne() throws Exception
	{
		// With any other pattern the reply is runLogInv, which carries the expected pattern and
		// the config path instead of log lines.
		setLogback(VALID_PATTERN, "%msg%n");

		JSONObject reply = send("getRunLog", "{\"numEntries\":5}", "runLogInv");
		assertEquals(VALID_PATTERN, reply.getString("validPatt"));
		assertEquals("config/logback.xml", reply.getString("logCfg"));
	}

	@Test
	void noLogFileInTheConfigAnswersRunLogErr() throws Exception
	{
		// Without a file element, all three requests answer runLogErr.
		setLogback("<file>logs/server.log</file>", "");

		assertTrue(send("getRunLog", "{\"numEntries\":5}", "runLogErr").getString("error").contains("'file' parameter"));
		assertTrue(send("bakRunLog", "{}", "runLogErr").getString("error").contains("'file' parameter"));
		assertTrue(send("bakFullLogs", "{}", "runLogErr").getString("error").contains("'file' parameter"));
	}

	@Test
	void aLogFileWithoutFolderIsReadFromTheServerFolder() throws Exception
	{
		setLogback("<file>logs/server.log</file>", "<file>server.log</file>");
		// A relative file name with no folder is resolved from the server's working folder.
		Files.writeString(Path.of("server.log"), HEAD + "a\n");

		assertEquals(HEAD + "a", send("getRunLog", "{\"numEntries\":1}", "runLog").getJSONArray("lines").getString(0));
	}

	@Test
	void getBakStatusListsBackupsNewestFirstWithTheWebServer() throws Exception
	{
		Files.createDirectories(BACKUPS);
		// Only .zip names starting with SFS3_Logs_ or SFS3_RuntimeLog_ are listed, and case
		// matters, so notes.txt and sfs3_logs_3.zip are left out.
		File older = Files.writeString(BACKUPS.resolve("SFS3_Logs_1.zip"), "abc").toFile();
		File newer = Files.writeString(BACKUPS.resolve("SFS3_RuntimeLog_2.zip"), "abcde").toFile();
		Files.writeString(BACKUPS.resolve("notes.txt"), "x");
		Files.writeString(BACKUPS.resolve("sfs3_logs_3.zip"), "x");
		// Drops the milliseconds, e.g. 1234567 becomes 1234000, so the time set on the file equals
		// the second-level date and time in the reply.
		long now = System.currentTimeMillis() / 1000 * 1000;
		older.setLastModified(now - 3_600_000);
		newer.setLastModified(now);

		JSONObject reply = send("getBakStatus", "{}", "bakStatus");
		JSONArray files = reply.getJSONArray("files");
		// The newer file comes first even though its name sorts after the older one's.
		assertEquals(2, files.length(), reply.toString());
		JSONObject first = files.getJSONObject(0);
		assertEquals("logs-backup/SFS3_RuntimeLog_2.zip", first.getString("path"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)), first.getString("date"));
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(now)), first.getString("time"));
		assertEquals(5, first.getLong("size"));
		assertEquals("logs-backup/SFS3_Logs_1.zip", files.getJSONObject(1).getString("path"));
		// With default settings the reply reports the HTTP endpoint on 8080, and running is false
		// because no backup is in progress.
		assertEquals("http", reply.getString("protocol"));
		assertEquals(8080, reply.getInt("port"));
		assertFalse(reply.getBoolean("running"));
		assertFalse(reply.has("message"));

		ServerSettings.WebServerSettings web = sfs.getConfigurator().getServerSettings().webServer;
		web.enableHttp = false;
		web.enableHttps = true;
		// With only HTTPS enabled, the reply switches to https and 8443.
		reply = send("getBakStatus", "{}", "bakStatus");
		assertEquals("https", reply.getString("protocol"));
		assertEquals(8443, reply.getInt("port"));

		web.isActive = false;
		// With the web server inactive, the reply carries a message instead of protocol and port.
		reply = send("getBakStatus", "{}", "bakStatus");
		assertTrue(reply.getString("message").contains("web server"), reply.toString());
		assertFalse(reply.has("protocol"));
	}

	@Test
	void bakRunLogShowsRunningToEveryModuleUserThenTheNewFile() throws Exception
	{
		play("login admin moderator moderator", "var moderator mod LogViewer", "trace admin before backup");

		// Both users holding the LogViewer variable get the running status, along with the backup
		// type, before the zip is made.
		List<String> out = play("send sfsadmin logViewer.bakRunLog {}");
		for (String user : List.of("sfsadmin", "moderator"))
			assertTrue(out.contains(user + " <- logViewer.bakStatus {\"running\":true,\"type\":\"SFS3_RuntimeLog\"}"), out.toString());

		// Waits for moderator's final status and then sfsadmin's, so both receive the new file
		// list.
		JSONObject status = await("moderator <- logViewer.bakStatus {\"files\"");
		assertFalse(status.getBoolean("running"));
		assertEquals("", status.getString("type"));
		assertTrue(status.getJSONArray("files").getJSONObject(0).getString("path").matches("logs-backup/SFS3_RuntimeLog_.+\\.zip"), status.toString());
		// A runtime-log backup holds only server.log at the zip root, while a full backup keeps
		// the logs/ folder prefix.
		assertEquals(Set.of("server.log"), zipEntries(status));
		await("sfsadmin <- logViewer.bakStatus {\"files\"");
	}

	@Test
	void bakFullLogsZipsTheWholeLogsFolder() throws Exception
	{
		Files.writeString(Path.of("logs/old.log"), "old");

		play("send sfsadmin logViewer.bakFullLogs {}");
		JSONObject status = await("sfsadmin <- logViewer.bakStatus {\"files\"");
		assertTrue(status.getJSONArray("files").getJSONObject(0).getString("path").startsWith("logs-backup/SFS3_Logs_"), status.toString());
		assertEquals(Set.of("logs/old.log", "logs/server.log"), zipEntries(status));
		// No bakWarn is sent when every file in the folder can be read.
		assertNull(find(sfs.getOutput(), "sfsadmin <- logViewer.bakWarn"));
	}

	@Test
	void aMissingLogFileAnswersRunLogErrAndBakError() throws Exception
	{
		Files.delete(LOG);

		assertTrue(send("getRunLog", "{\"numEntries\":5}", "runLogErr").getString("error").startsWith("Unable to read SmartFoxServer runtime log"));

		play("send sfsadmin logViewer.bakRunLog {}");
		// A missing log fails the backup: bakError carries the exception, a status with running
		// false follows, and no zip is left behind.
		assertTrue(await("sfsadmin <- logViewer.bakError").getString("error").contains("FileNotFoundException"));
		assertFalse(await("sfsadmin <- logViewer.bakStatus {\"running\":false").getBoolean("running"));
		assertFalse(Files.exists(BACKUPS) && Files.list(BACKUPS).findAny().isPresent());
	}

	@Test
	void aBackupAppThatFailsToRunAnswersBakError() throws Exception
	{
		// Removing the backup program's jar makes the backup process exit with code 1, which is
		// reported in bakError.
		Files.delete(Path.of("lib/logs-backup-app.jar"));

		play("send sfsadmin logViewer.bakRunLog {}");
		assertTrue(await("sfsadmin <- logViewer.bakError").getString("error").contains("exited with code 1"));
		assertFalse(await("sfsadmin <- logViewer.bakStatus {\"running\":false").getBoolean("running"));
	}

	@Test
	void anUnreadableFileInTheFolderAnswersBakWarn() throws Exception
	{
		// A symbolic link to a file that does not exist cannot be read; the backup still completes
		// without it and sends a warning.
		Files.createSymbolicLink(Path.of("logs/gone.log"), Path.of("missing.log"));

		play("send sfsadmin logViewer.bakFullLogs {}");
		assertTrue(await("sfsadmin <- logViewer.bakWarn").getString("warn").contains("one or more errors"));
		assertEquals(Set.of("logs/server.log"), zipEntries(await("sfsadmin <- logViewer.bakStatus {\"files\"")));
	}

	@Test
	void delBackupDeletesABackupAndLeavesOtherNamesInPlace() throws Exception
	{
		Files.createDirectories(BACKUPS.resolve("SFS3_Logs_dir"));
		Files.writeString(BACKUPS.resolve("SFS3_Logs_1.zip"), "x");
		Files.writeString(BACKUPS.resolve("notes.txt"), "x");
		Files.writeString(Path.of("www/victim.zip"), "x");

		JSONObject status = send("delBackup", "{\"file\":\"SFS3_Logs_1.zip\"}", "bakStatus");
		// The SFS3_Logs_dir folder is not counted as a backup, so the list is empty once the zip
		// is deleted.
		assertEquals(0, status.getJSONArray("files").length());
		assertFalse(Files.exists(BACKUPS.resolve("SFS3_Logs_1.zip")));

		// A name that is not a backup or holds a path deletes nothing and answers the backup status
		for (String name : List.of("notes.txt", "SFS3_Logs_dir/../../victim.zip", "../../config/server.xml"))
			send("delBackup", "{\"file\":\"" + name + "\"}", "bakStatus");
		assertTrue(Files.exists(BACKUPS.resolve("notes.txt")) && Files.exists(Path.of("www/victim.zip")) && Files.exists(Path.of("config/server.xml")));
		assertEquals("Unable to delete backup: file 'logs-backup/SFS3_Logs_none.zip' not found",
				send("delBackup", "{\"file\":\"SFS3_Logs_none.zip\"}", "delBakFail").getString("error"));
	}
}
