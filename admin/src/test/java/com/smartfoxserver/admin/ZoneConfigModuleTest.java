/*
 * Exercises the zone configuration admin module end to end on a test server. Two admin users,
 * sfsadmin and moderator, log in and join the ZoneConfigurator module, and sfsadmin then sends
 * zoneConfig commands with JSON bodies. Each test checks the printed reply lines, the ZoneSettings
 * held by the server's configurator, and the zone XML and words files under config/. Broadcast
 * replies are checked with toAll, and restart is used to prove that saved changes are read back
 * from disk.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.config.ZoneSettings;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class ZoneConfigModuleTest
{
	/**
	 * Set in boot before every test; the zone and room ids go into request bodies and into
	 * expected reply text.
	 */
	private SmartFoxServer sfs;
	private int zoneId;
	private int roomId;

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
		// Both admin users join the ZoneConfigurator module, so a broadcast reaches two users and
		// toAll can compare sfsadmin's line with moderator's.
		play("login admin sfsadmin sfsadmin", "var sfsadmin mod ZoneConfigurator", "login admin moderator moderator", "var moderator mod ZoneConfigurator");
		zoneId = zone("BasicExamples").getId();
		// The first configured room of BasicExamples; the tests expect it to be The Lobby and the
		// zone's only room.
		roomId = zone("BasicExamples").rooms.get(0).getId();
	}

	private ZoneSettings zone(String name)
	{
		return sfs.getConfigurator().getZoneSetting(name);
	}

	/**
	 * Always sends as sfsadmin and returns every line the server printed, in order, so replies to
	 * either module user can be inspected.
	 */
	private static List<String> send(String cmd, String json)
	{
		return play("send sfsadmin zoneConfig." + cmd + " " + json);
	}

	private static String file(String path) throws Exception
	{
		return Files.readString(Path.of(path));
	}

	/** The message went to both module users, the same to each. */
	private static String toAll(List<String> out, String cmd)
	{
		// The moderator's copy is rebuilt by swapping the leading user name, so "sfsadmin <-
		// zoneConfig.zoneCfgUpd {...}" must have a twin "moderator <- zoneConfig.zoneCfgUpd {...}"
		// with the same payload.
		String line = find(out, "sfsadmin <- zoneConfig." + cmd + " ");
		assertNotNull(line, out.toString());
		assertTrue(out.contains("moderator" + line.substring("sfsadmin".length())), out.toString());
		return line;
	}

	@Test
	void getZonesListsZonesRoomsAndWordsFiles()
	{
		List<String> out = send("getZones", "{}");
		// getZones answers with two lines: the zone tree, then the words file list.
		assertEquals(2, out.size(), out.toString());
		assertEquals("sfsadmin <- zoneConfig.zones {\"zones\":[{\"name\":\"BasicExamples\",\"id\":" + zoneId + ",\"act\":true,\"rooms\":[{\"name\":\"The Lobby\",\"id\":" + roomId + ",\"act\":true}]}]}", out.get(0));
		// The file date is not pinned; only the prefix and the trailing size of 18 bytes are
		// checked.
		assertTrue(out.get(1).startsWith("sfsadmin <- zoneConfig.refreshWordsFiles {\"wf\":[{\"name\":\"BasicExamples.words.txt\",\"date\":\""), out.get(1));
		assertTrue(out.get(1).endsWith("\"size\":18}]}"), out.get(1));
	}

	@Test
	void getZoneAndRoomConfigBindTheSettingsOrNewOnes()
	{
		String line = send("getZoneConfig", "{\"zId\":" + zoneId + "}").get(0);
		assertTrue(line.startsWith("sfsadmin <- zoneConfig.zoneConfig {\"settings\":[{\"name\":\"name\",\"type\":\"string\",\"value\":\"BasicExamples\"},"), line);
		// A known zone id binds the live values; the extension options string starts with a comma,
		// giving an empty choice before BasicExtension.
		for (String part : List.of("{\"name\":\"maxUsers\",\"type\":\"int\",\"value\":1000}", "\"value\":\"BasicExtension\",\"options\":\",BasicExtension\"",
				"\"classes\":[{\"name\":\"BasicExtension\",\"type\":\"PYTHON\",\"classesString\":\"BasicExtension.py\"}]", "\"zId\":" + zoneId + "}"))
			assertTrue(line.contains(part), part + " in " + line);

		// An unknown id such as -1 still answers the descriptor with blank values and echoes the
		// id back.
		line = send("getZoneConfig", "{\"zId\":-1}").get(0);
		assertTrue(line.contains("{\"name\":\"name\",\"type\":\"string\",\"value\":\"\"}") && line.endsWith("\"zId\":-1}"), line);

		line = send("getRoomConfig", "{\"zId\":" + zoneId + ",\"rId\":" + roomId + "}").get(0);
		assertTrue(line.startsWith("sfsadmin <- zoneConfig.roomConfig {\"settings\":[") && line.contains("The Lobby") && line.endsWith("\"rId\":" + roomId + "}"), line);
		line = send("getRoomConfig", "{\"zId\":" + zoneId + ",\"rId\":-1}").get(0);
		assertTrue(line.startsWith("sfsadmin <- zoneConfig.roomConfig {\"settings\":[") && !line.contains("The Lobby") && line.endsWith("\"rId\":-1}"), line);
	}

	@Test
	void saveZoneConfigChangesMemoryAndFileWithBackupAndTellsModuleUsers() throws Exception
	{
		// Dotted setting names reach nested fields, here buddyList.badWordsFilter.isActive; backup
		// true keeps the old file as .backup.
		List<String> out = send("saveZoneConfig", "{\"zId\":" + zoneId + ",\"backup\":true,\"settings\":[{\"name\":\"maxUsers\",\"value\":500},{\"name\":\"buddyList.badWordsFilter.isActive\",\"value\":true}]}");
		// There is no zName in this broadcast because the name did not change; compare the rename
		// test.
		assertEquals("sfsadmin <- zoneConfig.zoneCfgUpd {\"user\":\"sfsadmin\",\"zId\":" + zoneId + "}", toAll(out, "zoneCfgUpd"));
		assertEquals(500, zone("BasicExamples").maxUsers);
		assertTrue(zone("BasicExamples").buddyList.badWordsFilter.isActive);
		assertTrue(file("config/zones/BasicExamples.zone.xml").contains("<maxUsers>500</maxUsers>"));
		assertTrue(file("config/zones/BasicExamples.zone.xml.backup").contains("<maxUsers>1000</maxUsers>"));

		// Read back at the next boot
		sfs.restart();
		assertEquals(500, zone("BasicExamples").maxUsers);
		assertTrue(zone("BasicExamples").buddyList.badWordsFilter.isActive);
	}

	@Test
	void renamedZoneIsSavedUnderItsNewName() throws Exception
	{
		List<String> out = send("saveZoneConfig", "{\"zId\":" + zoneId + ",\"backup\":false,\"settings\":[{\"name\":\"name\",\"value\":\"Basics\"}]}");
		assertEquals("sfsadmin <- zoneConfig.zoneCfgUpd {\"user\":\"sfsadmin\",\"zId\":" + zoneId + ",\"zName\":\"Basics\"}", toAll(out, "zoneCfgUpd"));
		// The zone is looked up by id because its old name no longer resolves.
		assertEquals("Basics", sfs.getConfigurator().getZoneSetting(zoneId).name);
		assertTrue(file("config/zones/Basics.zone.xml").contains("<name>Basics</name>"));
		// A rename moves the file rather than copying it, and backup false leaves no .backup
		// behind.
		assertFalse(new File("config/zones/BasicExamples.zone.xml").exists());
		assertFalse(new File("config/zones/BasicExamples.zone.xml.backup").exists());
	}

	@Test
	void saveRoomConfigChangesMemoryAndTheZoneFile() throws Exception
	{
		List<String> out = send("saveRoomConfig", "{\"zId\":" + zoneId + ",\"rId\":" + roomId + ",\"backup\":true,\"settings\":[{\"name\":\"name\",\"value\":\"Main Hall\"},{\"name\":\"permissions.allowResizing\",\"value\":true}]}");
		// rName is included only because the room's name changed.
		assertEquals("sfsadmin <- zoneConfig.roomCfgUpd {\"user\":\"sfsadmin\",\"rId\":" + roomId + ",\"zId\":" + zoneId + ",\"rName\":\"Main Hall\"}", toAll(out, "roomCfgUpd"));
		assertTrue(zone("BasicExamples").getRoomSettings(roomId).permissions.allowResizing);
		assertTrue(file("config/zones/BasicExamples.zone.xml").contains("<name>Main Hall</name>"));
		assertTrue(file("config/zones/BasicExamples.zone.xml.backup").contains("<name>The Lobby</name>"));

		// Same name: no rName
		out = send("saveRoomConfig", "{\"zId\":" + zoneId + ",\"rId\":" + roomId + ",\"backup\":false,\"settings\":[{\"name\":\"maxUsers\",\"value\":40}]}");
		assertFalse(toAll(out, "roomCfgUpd").contains("rName"), out.toString());
		assertTrue(file("config/zones/BasicExamples.zone.xml").contains("<maxUsers>40</maxUsers>"));
	}

	@Test
	void newZoneAndRoomGetFilesAndTakenNamesAreRefused() throws Exception
	{
		// A new zone is saved to its own file but is not started: act is false and it has no rooms
		// yet.
		List<String> out = send("newZoneConfig", "{\"settings\":[{\"name\":\"name\",\"value\":\"Arena\"},{\"name\":\"maxUsers\",\"value\":50}]}");
		int arenaId = zone("Arena").getId();
		assertEquals("sfsadmin <- zoneConfig.zoneAdded {\"user\":\"sfsadmin\",\"zone\":{\"name\":\"Arena\",\"id\":" + arenaId + ",\"act\":false,\"rooms\":[]}}", toAll(out, "zoneAdded"));
		assertTrue(file("config/zones/Arena.zone.xml").contains("<maxUsers>50</maxUsers>"));
		// A taken name is refused with an empty payload, and the zone count stays at BasicExamples
		// plus Arena, which is 2.
		assertEquals(List.of("sfsadmin <- zoneConfig.zoneRefused {}"), send("newZoneConfig", "{\"settings\":[{\"name\":\"name\",\"value\":\"BasicExamples\"}]}"));
		assertEquals(2, sfs.getConfigurator().getZoneSettings().size());

		out = send("newRoomConfig", "{\"zId\":" + arenaId + ",\"backup\":false,\"settings\":[{\"name\":\"name\",\"value\":\"Pit\"},{\"name\":\"isGame\",\"value\":true}]}");
		int pitId = zone("Arena").rooms.get(0).getId();
		assertEquals("sfsadmin <- zoneConfig.roomAdded {\"user\":\"sfsadmin\",\"zId\":" + arenaId + ",\"room\":{\"name\":\"Pit\",\"id\":" + pitId + "}}", toAll(out, "roomAdded"));
		assertTrue(file("config/zones/Arena.zone.xml").contains("<name>Pit</name>"));
		// Room names must be unique within a zone, so a second Pit is refused and the zone keeps
		// one room.
		assertEquals(List.of("sfsadmin <- zoneConfig.roomRefused {}"), send("newRoomConfig", "{\"zId\":" + arenaId + ",\"backup\":false,\"settings\":[{\"name\":\"name\",\"value\":\"Pit\"}]}"));
		assertEquals(1, zone("Arena").rooms.size());

		// The restart shows that the new room and its isGame flag were written to Arena.zone.xml.
		sfs.restart();
		assertEquals("Pit", zone("Arena").rooms.get(0).name);
		assertTrue(zone("Arena").rooms.get(0).isGame);
	}

	@Test
	void deleteZoneAndRoomFromSettingsAndFiles() throws Exception
	{
		// The request carries no backup flag, yet the assertions below find The Lobby in a .backup
		// file after the delete.
		List<String> out = send("delRoomConfig", "{\"zId\":" + zoneId + ",\"rId\":" + roomId + "}");
		assertEquals("sfsadmin <- zoneConfig.roomDel {\"user\":\"sfsadmin\",\"zId\":" + zoneId + ",\"rId\":" + roomId + ",\"rName\":\"The Lobby\"}", toAll(out, "roomDel"));
		assertTrue(zone("BasicExamples").rooms.isEmpty());
		assertFalse(file("config/zones/BasicExamples.zone.xml").contains("The Lobby"));
		assertTrue(file("config/zones/BasicExamples.zone.xml.backup").contains("The Lobby"));
		// Deleting again answers the generic error, which names the room by id.
		assertEquals(List.of("sfsadmin <- error {\"error\":\"Room '" + roomId + "' not found in the configuration\"}"), send("delRoomConfig", "{\"zId\":" + zoneId + ",\"rId\":" + roomId + "}"));

		out = send("delZoneConfig", "{\"zId\":" + zoneId + "}");
		assertEquals("sfsadmin <- zoneConfig.zoneDel {\"user\":\"sfsadmin\",\"zId\":" + zoneId + ",\"zName\":\"BasicExamples\"}", toAll(out, "zoneDel"));
		assertTrue(sfs.getConfigurator().getZoneSettings().isEmpty());
		assertFalse(new File("config/zones/BasicExamples.zone.xml").exists());
		assertEquals(List.of("sfsadmin <- error {\"error\":\"Zone '" + zoneId + "' not found in the configuration\"}"), send("delZoneConfig", "{\"zId\":" + zoneId + "}"));
	}

	@Test
	void actZoneStartsTheZoneWithItsActiveRooms()
	{
		send("newZoneConfig", "{\"settings\":[{\"name\":\"name\",\"value\":\"Arena\"}]}");
		int arenaId = zone("Arena").getId();
		send("newRoomConfig", "{\"zId\":" + arenaId + ",\"backup\":false,\"settings\":[{\"name\":\"name\",\"value\":\"Pit\"}]}");
		send("newRoomConfig", "{\"zId\":" + arenaId + ",\"backup\":false,\"settings\":[{\"name\":\"name\",\"value\":\"Stands\"}]}");
		// Closed is configured inactive, so activating the zone must skip it.
		send("newRoomConfig", "{\"zId\":" + arenaId + ",\"backup\":false,\"settings\":[{\"name\":\"name\",\"value\":\"Closed\"},{\"name\":\"isActive\",\"value\":false}]}");

		List<String> out = send("actZone", "{\"zId\":" + arenaId + "}");
		// actRooms lists only the active rooms, comma separated and in creation order.
		assertEquals("sfsadmin <- zoneConfig.zoneAct {\"user\":\"sfsadmin\",\"zId\":" + arenaId + ",\"actRooms\":\"Pit,Stands\"}", toAll(out, "zoneAct"));
		assertNotNull(sfs.getZoneManager().getZoneByName("Arena").getRoomByName("Stands"));
		assertTrue(send("getZones", "{}").get(0).contains("{\"name\":\"Arena\",\"id\":" + arenaId + ",\"act\":true,\"rooms\":[{\"name\":\"Pit\",\"id\":" + zone("Arena").rooms.get(0).getId() + ",\"act\":true},"));
		assertTrue(send("getZones", "{}").get(0).contains("{\"name\":\"Closed\",\"id\":" + zone("Arena").rooms.get(2).getId() + ",\"act\":false}]}"));

		// A second activation reports the running zone as a zoneActErr carrying the zone id, while
		// an unknown id answers the generic error.
		assertEquals(List.of("sfsadmin <- zoneConfig.zoneActErr {\"zId\":" + arenaId + ",\"error\":\"Unable to activate Zone 'Arena'; the following error was reported: 'Zone already running: Arena'\"}"),
				send("actZone", "{\"zId\":" + arenaId + "}"));
		assertEquals(List.of("sfsadmin <- error {\"error\":\"Zone '-5' not found in the configuration\"}"), send("actZone", "{\"zId\":-5}"));
	}

	@Test
	void wordsFiles() throws Exception
	{
		// 8 is the byte size of "foo\nbar\n": 3 + 1 + 3 + 1.
		List<String> out = send("saveWordsFile", "{\"filename\":\"chat.words.txt\",\"content\":\"foo\\nbar\\n\"}");
		assertTrue(toAll(out, "refreshWordsFiles").contains("{\"name\":\"chat.words.txt\",\"date\":"), out.toString());
		// The first line is sfsadmin's, and it also names the user who saved.
		assertTrue(out.get(0).endsWith("\"size\":8}],\"user\":\"sfsadmin\"}"), out.get(0));
		assertEquals("foo\nbar\n", file("config/chat.words.txt"));

		// Separators are stripped: the file is read from config/
		assertEquals(List.of("sfsadmin <- zoneConfig.wordsFile {\"filename\":\"chat.words.txt\",\"content\":\"foo\\nbar\\n\"}"), send("editWordsFile", "{\"filename\":\"/chat.words.txt\"}"));

		// A plain refresh answers only the sender, unlike save and delete, which go to both module
		// users.
		out = send("refreshWordsFiles", "{}");
		assertTrue(out.size() == 1 && out.get(0).contains("\"name\":\"BasicExamples.words.txt\"") && out.get(0).contains("\"name\":\"chat.words.txt\""), out.toString());

		out = send("delWordsFile", "{\"filename\":\"BasicExamples.words.txt\"}");
		assertFalse(new File("config/BasicExamples.words.txt").exists());
		assertFalse(toAll(out, "refreshWordsFiles").contains("BasicExamples"), out.toString());

		// The error repeats the attempted path under config/.
		assertEquals(List.of("sfsadmin <- zoneConfig.wordsFileErr {\"error\":\"Unable to read words file 'missing.words.txt'; the following error was reported: 'config/missing.words.txt'\"}"),
				send("editWordsFile", "{\"filename\":\"missing.words.txt\"}"));
	}

	@Test
	void namesThatAreNotWordsFilesAreRefused()
	{
		// A name without the .words.txt suffix is refused before anything is written.
		assertEquals(List.of("sfsadmin <- zoneConfig.wordsFileErr {\"error\":\"Unable to save words file 'chat.txt'; the file name must end with '.words.txt'\"}"),
				send("saveWordsFile", "{\"filename\":\"chat.txt\",\"content\":\"x\"}"));
		assertFalse(new File("config/chat.txt").exists());
		// The bare suffix alone is also refused.
		assertEquals(List.of("sfsadmin <- zoneConfig.wordsFileErr {\"error\":\"Unable to read words file '.words.txt'; the file name must end with '.words.txt'\"}"),
				send("editWordsFile", "{\"filename\":\".words.txt\"}"));

		// Separators are stripped before the check, so "../config/server.xml" becomes
		// "..configserver.xml", which is not a words file, and server.xml is left untouched.
		List<String> out = send("delWordsFile", "{\"filename\":\"../config/server.xml\"}");
		assertEquals("sfsadmin <- zoneConfig.wordsFileErr {\"error\":\"Unable to delete words file; the following error was reported: ''..configserver.xml' is not a words file'\"}", out.get(0));
		assertTrue(new File("config/server.xml").exists());
		// Even after the refused delete, the file list is still broadcast to both module users.
		toAll(out, "refreshWordsFiles");
	}

	@Test
	void badSettingsAnswerAnErrorAndChangeNothing() throws Exception
	{
		// Bad setting names are rejected before any write: the zone file is unchanged and no
		// backup is created.
		String before = file("config/zones/BasicExamples.zone.xml");
		// An unknown middle segment of a dotted path reports a missing getter, while an unknown
		// final field reports a missing setter.
		assertEquals(List.of("sfsadmin <- error {\"error\":\"Field 'nope' not found. Also no public getter found\"}"),
				send("saveZoneConfig", "{\"zId\":" + zoneId + ",\"backup\":true,\"settings\":[{\"name\":\"nope.isActive\",\"value\":true}]}"));
		assertEquals(before, file("config/zones/BasicExamples.zone.xml"));
		assertFalse(new File("config/zones/BasicExamples.zone.xml.backup").exists());

		assertEquals(List.of("sfsadmin <- error {\"error\":\"Field not found: colour. Also no public setter found\"}"),
				send("newZoneConfig", "{\"settings\":[{\"name\":\"name\",\"value\":\"Arena\"},{\"name\":\"colour\",\"value\":\"red\"}]}"));
		// A failed newZoneConfig leaves neither settings nor a file for the zone.
		assertNull(zone("Arena"));
		assertFalse(new File("config/zones/Arena.zone.xml").exists());
	}

	@Test
	void missingDescriptorAnswersAnError()
	{
		// The descriptor is read when the request arrives, so deleting it makes getZoneConfig
		// answer with an error whose text is the descriptor's path.
		assertTrue(new File("config/admin/descriptors/config_zone.txt").delete());
		List<String> out = send("getZoneConfig", "{\"zId\":" + zoneId + "}");
		assertEquals(List.of("sfsadmin <- error {\"error\":\"config/admin/descriptors/config_zone.txt\"}"), out);
	}
}
