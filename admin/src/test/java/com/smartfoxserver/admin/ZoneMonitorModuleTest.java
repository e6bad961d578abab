/*
 * Drives the ZoneMonitor admin module against the running BasicExamples zone. sfsadmin joins the
 * module, bob and alice log into the zone, and bob joins The Lobby. The tests then send
 * zoneMonitor commands and check the printed replies and the live Zone, Room and User objects.
 * getData answers lists of zones, rooms and users plus one monitored object whose params are
 * grouped into named sections, which param walks to pick a single value. Some effects, such as
 * kicks and bans, land after the reply, so waitFor polls the server output for them.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.buddylist.BuddyProperties;
import com.smartfoxserver.config.ZoneSettings;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.SFSRoom;
import com.smartfoxserver.entities.SFSUser;
import com.smartfoxserver.entities.SFSZone;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.extensions.SFSExtension;
import com.smartfoxserver.game.SFSGame;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class ZoneMonitorModuleTest
{
	private SmartFoxServer sfs;
	/**
	 * The live zone object, used to check that monitor commands change the running zone and not
	 * only its settings.
	 */
	private Zone zone;

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
		zone = sfs.getZoneManager().getZoneByName("BasicExamples");
		// Bob is in The Lobby and alice is in no room, which the room and user counts below depend
		// on.
		play("login admin sfsadmin sfsadmin", "var sfsadmin mod ZoneMonitor", "login BasicExamples bob", "login BasicExamples alice", "join bob The Lobby");
	}

	/** Sends the zone monitor request; returns every line it printed. */
	private List<String> zm(String cmd, String json)
	{
		return play("send sfsadmin zoneMonitor." + cmd + " " + json);
	}

	/** The reply's data: the payload of the first line sent to sfsadmin as the given command. */
	private static JSONObject reply(List<String> out, String cmd)
	{
		String line = find(out, "sfsadmin <- " + cmd + " ");
		assertNotNull(line, out.toString());
		// Only the first matching line is parsed, after its "sfsadmin <- cmd " prefix is cut off.
		return new JSONObject(line.substring(("sfsadmin <- " + cmd + " ").length()));
	}

	private JSONObject monitored(String type, String name)
	{
		// Asks getData for a single monitored object of the given type and name in BasicExamples
		// and returns just that object.
		return reply(zm("getData", "{\"id\":1,\"monitored\":{\"zone\":\"BasicExamples\",\"type\":\"" + type + "\",\"name\":\"" + name + "\",\"uc\":true}}"), "zoneMonitor.data").getJSONObject("monitored");
	}

	/** The value of a bound parameter in a section of the monitored object's params. */
	private static Object param(JSONObject monitored, String section, String name)
	{
		// Sections are matched by name, then parameters inside the matched section; the first hit
		// wins.
		for (Object s : monitored.getJSONArray("params"))
		{
			if (((JSONObject) s).getString("name").equals(section))
			{
				for (Object p : ((JSONObject) s).getJSONArray("params"))
				{
					if (((JSONObject) p).getString("name").equals(name))
						return ((JSONObject) p).get("value");
				}
			}
		}
		// Returns the string "(absent)" rather than null, so tests can use assertEquals to tell a
		// missing parameter from a present one.
		return "(absent)";
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 100 times at 20 ms, about two seconds, then asserts once more so a timeout
		// fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void getDataAnswersZonesRoomsUsersAndTheMonitoredZoneRoomAndUser()
	{
		play("var alice team red", "var bob team blue");
		// The room filter is a field, an operator and a value; the user filter matches the team
		// user variable, so only alice, whose team is red, is listed.
		List<String> out = zm("getData", "{\"id\":7,\"zones\":true,\"rooms\":true,\"users\":true,\"zone\":\"BasicExamples\",\"group\":\"\",\"rFilter\":[\"name\",\"CONTAINS\",\"Lobby\"],\"uFilter\":[\"team\",\"EQUALS\",\"red\"]}");
		assertEquals(List.of("sfsadmin <- zoneMonitor.data {\"zones\":[{\"name\":\"BasicExamples\",\"users\":2}],\"groups\":[\"default\"],\"rooms\":[{\"name\":\"The Lobby\",\"users\":1}],\"users\":[{\"name\":\"alice\"}],\"id\":7}"), out);
		assertTrue(zm("getData", "{\"id\":8,\"rooms\":true,\"zone\":\"BasicExamples\",\"group\":\"\",\"rFilter\":[\"name\",\"EQUALS\",\"Hall\"]}").get(0).contains("\"rooms\":[],\"id\":8"));
		// Naming a room limits the user list to that room's members, here only bob.
		assertTrue(zm("getData", "{\"id\":9,\"users\":true,\"zone\":\"BasicExamples\",\"group\":\"\",\"room\":\"The Lobby\"}").get(0).contains("\"users\":[{\"name\":\"bob\"}],\"id\":9"));

		JSONObject z = monitored("zone", "");
		assertEquals("BasicExamples", param(z, "general", "name"));
		assertEquals(2, param(z, "general", "userCount"));
		assertEquals("BasicExtension", param(z, "zoneExtension", "extension"));
		assertFalse(z.has("exclude"));
		JSONObject traffic = z.getJSONObject("traffic");
		// current counts the two logged-in users; history and the timestamp are only checked for
		// presence.
		assertEquals(2, traffic.getInt("current"));
		assertEquals(1, traffic.getInt("rate"));
		assertTrue(traffic.has("history") && traffic.getLong("ts") > 0);

		JSONObject r = monitored("room", "The Lobby");
		assertEquals(1, param(r, "general", "userCount"));
		// The Lobby comes from the zone configuration, so its owner shows as [server].
		assertEquals("[server]", param(r, "general", "ownerName"));
		// exclude names the sections that do not apply to a plain room without a room extension.
		assertTrue(new JSONArray("[\"roomExtension\",\"gameSettings\",\"mmoSettings\",\"mMOSettings\"]").similar(r.getJSONArray("exclude")));
		assertTrue(new JSONObject("{\"names\":[],\"exp\":[]}").similar(r.getJSONObject("bannedUsers")));

		JSONObject u = monitored("user", "bob");
		assertEquals(0, param(u, "general", "adminHelper.privilegeId"));
		// playerIds holds one entry for each room the user is in.
		assertTrue(new JSONArray("[{\"roomName\":\"The Lobby\",\"playerId\":1}]").similar(param(u, "general", "playerIds")));
		// buddyProperties is excluded while the zone's buddy list is inactive.
		assertTrue(new JSONArray("[\"buddyProperties\"]").similar(u.getJSONArray("exclude")));
		assertEquals("127.0.0.1", u.getString("ip"));
		JSONObject stats = u.getJSONObject("stats");
		assertTrue(stats.getLong("wBytesTcp") > 0, stats.toString());
		assertEquals(stats.getLong("wBytesTcp"), stats.getLong("wBytes"));
		// The user has sent nothing, so no bytes have been read; all written bytes went over TCP.
		assertEquals(0, stats.getLong("rBytes"));
		assertFalse(stats.getBoolean("npc"));
	}

	@Test
	void anUnknownZoneGivesNullRoomsAndAnUnknownRoomNullUsers()
	{
		// An unknown zone makes rooms null and an unknown room makes users null; only the
		// requested lists appear.
		assertEquals(List.of("sfsadmin <- zoneMonitor.data {\"rooms\":null,\"id\":1}"), zm("getData", "{\"id\":1,\"rooms\":true,\"users\":true,\"zone\":\"Nowhere\",\"group\":\"\"}"));
		assertEquals(List.of("sfsadmin <- zoneMonitor.data {\"users\":null,\"id\":2}"), zm("getData", "{\"id\":2,\"users\":true,\"zone\":\"BasicExamples\",\"group\":\"\",\"room\":\"Gone\"}"));
		// An unknown room, user or zone still answers the monitored object, with params set to
		// null.
		assertTrue(monitored("room", "Gone").isNull("params"));
		assertTrue(monitored("user", "nobody").isNull("params"));
		JSONObject data = reply(zm("getData", "{\"id\":3,\"monitored\":{\"zone\":\"Nowhere\",\"type\":\"zone\"}}"), "zoneMonitor.data");
		assertTrue(data.getJSONObject("monitored").isNull("params"));
	}

	@Test
	void settingsChangeTheLiveZoneRoomAndUserAndBadOnesAnswerErrors()
	{
		// A successful settings change sends no reply.
		assertEquals(List.of(), zm("setZoneSettings", "{\"zone\":\"BasicExamples\",\"settings\":[{\"name\":\"encrypted\",\"value\":true}]}"));
		assertTrue(((SFSZone) zone).isEncrypted());

		// adminHelper settings act on the live room: renaming it changes the name that
		// getRoomByName resolves.
		zm("setRoomSettings", "{\"zone\":\"BasicExamples\",\"room\":\"The Lobby\",\"settings\":[{\"name\":\"adminHelper.name\",\"value\":\"Hall\"},{\"name\":\"adminHelper.password\",\"value\":\"pw\"},{\"name\":\"adminHelper.maxUsers\",\"value\":30}]}");
		SFSRoom hall = (SFSRoom) zone.getRoomByName("Hall");
		assertNotNull(hall);
		assertEquals("pw", hall.getPassword());
		assertEquals(30, hall.getMaxUsers());

		zm("setUserSettings", "{\"zone\":\"BasicExamples\",\"user\":\"bob\",\"settings\":[{\"name\":\"adminHelper.privilegeId\",\"value\":2}]}");
		assertEquals(2, ((SFSUser) zone.getUserByName("bob")).getPrivilegeId());

		// An invalid capacity answers updateError naming the room by its new name, and the old
		// value of 30 is kept.
		assertEquals(List.of("sfsadmin <- zoneMonitor.updateError {\"message\":\"Room capacity not allowed: 0/0\",\"zone\":\"BasicExamples\",\"type\":\"room\",\"name\":\"Hall\"}"),
				zm("setRoomSettings", "{\"zone\":\"BasicExamples\",\"room\":\"Hall\",\"settings\":[{\"name\":\"adminHelper.maxUsers\",\"value\":0}]}"));
		assertEquals(30, hall.getMaxUsers());
		// An unknown field answers the generic error instead of updateError.
		assertEquals(List.of("sfsadmin <- error {\"error\":\"Field not found: colour. Also no public setter found\"}"),
				zm("setUserSettings", "{\"zone\":\"BasicExamples\",\"user\":\"bob\",\"settings\":[{\"name\":\"colour\",\"value\":1}]}"));
	}

	@Test
	void moderationReloadsAndDisconnectsKillsKicksAndBans() throws Exception
	{
		AtomicInteger inits = new AtomicInteger();
		SFSExtension extension = new SFSExtension()
		{
			@Override
			public void init()
			{
				inits.incrementAndGet();
			}
		};
		// startExtension runs init once; reloadZoneExt runs it a second time, which makes the
		// count 2.
		sfs.getExtensionManager().startExtension(extension, zone);
		zm("reloadZoneExt", "{\"zone\":\"BasicExamples\"}");
		assertEquals(2, inits.get());

		assertEquals(List.of(), zm("reloadWords", "{\"zone\":\"BasicExamples\"}"));

		play("login BasicExamples carl", "login BasicExamples dave");
		// disconnUser only logs alice out, while killUserConn first reports a lost connection to
		// carl and then logs him out.
		assertEquals(List.of("alice <- logout {}"), zm("disconnUser", "{\"zone\":\"BasicExamples\",\"user\":\"alice\"}"));
		assertEquals(List.of("carl <- connectionLost {}", "carl <- logout {}"), zm("killUserConn", "{\"zone\":\"BasicExamples\",\"user\":\"carl\"}"));

		// The moderator message is sent in the reply, but the logout comes later, hence waitFor.
		assertEquals("bob <- moderatorMessage {\"message\":\"behave\"}", zm("kickUser", "{\"zone\":\"BasicExamples\",\"user\":\"bob\",\"msg\":\"behave\",\"delay\":0}").get(0));
		waitFor(() -> sfs.getOutput().contains("bob <- logout {}"));

		// The ban is by name for a duration of 10, and the logout again arrives after the reply.
		assertEquals("dave <- banMessage {\"message\":\"bye\"}", zm("banUser", "{\"zone\":\"BasicExamples\",\"user\":\"dave\",\"msg\":\"bye\",\"rsn\":\"spam\",\"mode\":\"by_name\",\"duration\":10,\"delay\":0}").get(0));
		waitFor(() -> sfs.getOutput().contains("dave <- logout {}"));
		// The name ban refuses dave's next login, while bob, who was only kicked, can log in
		// again.
		assertEquals(List.of("dave !! login: banned from zone BasicExamples"), play("login BasicExamples dave"));
		assertNotNull(find(play("login BasicExamples bob"), "bob <- login"));
	}

	@Test
	void roomsAreConfiguredCreatedAndRemovedOnlyWhenEmpty()
	{
		JSONObject config = reply(zm("getRoomConfig", "{}"), "zoneMonitor.roomConfig");
		// The settings are wrapped as params so that param can read the form's default values.
		JSONObject form = new JSONObject().put("params", config.getJSONArray("settings"));
		assertEquals("", param(form, "general", "name"));
		assertEquals(20, param(form, "general", "maxUsers"));
		// The third section's first parameter offers an empty choice and BasicExtension.
		assertEquals(List.of("", "BasicExtension"), ((JSONObject) config.getJSONArray("settings").get(2)).getJSONArray("params").getJSONObject(0).getJSONArray("options").toList());

		List<String> out = zm("createRoom", "{\"zName\":\"BasicExamples\",\"notify\":true,\"settings\":[{\"name\":\"name\",\"value\":\"Arena\"},{\"name\":\"isGame\",\"value\":true},{\"name\":\"maxUsers\",\"value\":4}]}");
		// notify true sends roomAdd to every zone user, and isGame makes the room an SFSGame.
		assertTrue(out.containsAll(List.of("bob <- roomAdd {\"room\":\"Arena\"}", "alice <- roomAdd {\"room\":\"Arena\"}", "sfsadmin <- zoneMonitor.roomCreated {}")), out.toString());
		Room arena = zone.getRoomByName("Arena");
		assertTrue(arena instanceof SFSGame);
		assertEquals(4, arena.getMaxUsers());

		assertEquals(List.of("sfsadmin <- zoneMonitor.roomError {\"error\":\"Room already exists: Arena\"}"),
				zm("createRoom", "{\"zName\":\"BasicExamples\",\"settings\":[{\"name\":\"name\",\"value\":\"Arena\"}]}"));
		// Without notify, creating a room sends no roomAdd.
		assertEquals(List.of(), zm("createRoom", "{\"zName\":\"BasicExamples\",\"settings\":[{\"name\":\"name\",\"value\":\"Quiet\"}]}").stream().filter(l -> l.contains("roomAdd")).toList());

		// The Lobby still holds bob, so removeRoom leaves it in place and answers nothing, while
		// the empty Arena is removed.
		assertEquals(List.of(), zm("removeRoom", "{\"zone\":\"BasicExamples\",\"room\":\"The Lobby\"}"));
		assertNotNull(zone.getRoomByName("The Lobby"));
		zm("removeRoom", "{\"zone\":\"BasicExamples\",\"room\":\"Arena\"}");
		assertNull(zone.getRoomByName("Arena"));
	}

	@Test
	void adminMessagesReachOneUserOneRoomOrTheWholeZone()
	{
		assertEquals(List.of("alice <- adminMessage {\"message\":\"hi\"}"), zm("adminMsg", "{\"zone\":\"BasicExamples\",\"user\":\"alice\",\"msg\":\"hi\"}"));
		assertEquals(List.of("bob <- adminMessage {\"message\":\"lobby\"}"), zm("adminMsg", "{\"zone\":\"BasicExamples\",\"room\":\"The Lobby\",\"msg\":\"lobby\"}"));
		List<String> out = zm("adminMsg", "{\"zone\":\"BasicExamples\",\"msg\":\" all \"}");
		assertTrue(out.size() == 2 && out.containsAll(List.of("bob <- adminMessage {\"message\":\"all\"}", "alice <- adminMessage {\"message\":\"all\"}")), out.toString());

		// A blank message, an unknown user or room sends nothing
		assertEquals(List.of(), zm("adminMsg", "{\"zone\":\"BasicExamples\",\"msg\":\"  \"}"));
		assertEquals(List.of(), zm("adminMsg", "{\"zone\":\"BasicExamples\",\"user\":\"nobody\",\"msg\":\"hi\"}"));
		assertEquals(List.of(), zm("adminMsg", "{\"zone\":\"BasicExamples\",\"room\":\"Gone\",\"msg\":\"hi\"}"));
	}

	@Test
	void roomBansShowInBannedUsersUntilLifted()
	{
		long before = System.currentTimeMillis();
		// The unknown user nobody is skipped; int 2 with tu 1 yields an expiry about 2 × 3,600,000
		// = 7,200,000 ms after the ban.
		assertEquals(List.of("bob <- roomBan {\"message\":\"out\"}"), zm("banUsersFromRoom", "{\"zone\":\"BasicExamples\",\"room\":\"The Lobby\",\"users\":[\"bob\",\"nobody\"],\"msg\":\"out\",\"int\":2,\"tu\":1}"));
		JSONObject r = monitored("room", "The Lobby");
		assertTrue(new JSONArray("[\"bob\"]").similar(r.getJSONObject("bannedUsers").getJSONArray("names")));
		long exp = r.getJSONObject("bannedUsers").getJSONArray("exp").getLong(0);
		assertTrue(exp >= before + 7_200_000L && exp <= System.currentTimeMillis() + 7_200_000L, "2 hours");
		assertEquals(1, param(r, "general", "bannedUsersCount"));
		// The ban also removed bob from The Lobby, so the room is now empty.
		assertEquals(0, param(r, "general", "userCount"));
		assertEquals(List.of("bob !! joinRoom: User bob is banned from room The Lobby"), play("join bob The Lobby"));

		// Once the ban is lifted, bannedUsers is empty and bob can rejoin.
		zm("removeRoomBans", "{\"zone\":\"BasicExamples\",\"room\":\"The Lobby\",\"users\":[\"bob\"]}");
		assertTrue(new JSONObject("{\"names\":[],\"exp\":[]}").similar(monitored("room", "The Lobby").getJSONObject("bannedUsers")));
		assertEquals(List.of("bob <- joinRoom {\"room\":\"The Lobby\"}"), play("join bob The Lobby"));
	}

	@Test
	void longListsAreCutAt500WithTheirSizeAndGroupsFilterRooms() throws Exception
	{
		// Creates 501 rooms in group games, one more than the list limit.
		for (int i = 0; i < 501; i++)
		{
			ZoneSettings.RoomSettings settings = new ZoneSettings.RoomSettings("R" + i);
			settings.groupId = "games";
			sfs.getZoneManager().createRoom(zone, settings);
		}

		JSONObject data = reply(zm("getData", "{\"id\":1,\"rooms\":true,\"zone\":\"BasicExamples\",\"group\":\"games\"}"), "zoneMonitor.data");
		assertEquals(500, data.getJSONArray("rooms").length());
		// A cut list reports its full size in rSize and the limit in rLimit; rooms keep creation
		// order, so R0 comes first.
		assertEquals(501, data.getInt("rSize"));
		assertEquals(500, data.getInt("rLimit"));
		assertEquals("R0", data.getJSONArray("rooms").getJSONObject(0).getString("name"));

		data = reply(zm("getData", "{\"id\":2,\"rooms\":true,\"zone\":\"BasicExamples\",\"group\":\"games\",\"rFilter\":[\"name\",\"STARTS_WITH\",\"R1\"]}"), "zoneMonitor.data");
		// STARTS_WITH R1 matches R1, R10 to R19 and R100 to R199, which is 1 + 10 + 100 = 111.
		// That is under the limit, so rSize is absent.
		assertEquals(111, data.getJSONArray("rooms").length());
		assertFalse(data.has("rSize"));
	}

	@Test
	void roomKindsBuddyListAndNpcsChangeWhatIsShown()
	{
		zm("createRoom", "{\"zName\":\"BasicExamples\",\"settings\":[{\"name\":\"name\",\"value\":\"Arena\"},{\"name\":\"isGame\",\"value\":true}]}");
		JSONObject game = monitored("room", "Arena");
		// A game room shows gameSettings, and its exclude list drops that section.
		assertEquals(true, param(game, "gameSettings", "game"));
		assertTrue(new JSONArray("[\"roomExtension\",\"mmoSettings\",\"mMOSettings\"]").similar(game.getJSONArray("exclude")));

		zm("createRoom", "{\"zName\":\"BasicExamples\",\"settings\":[{\"name\":\"name\",\"value\":\"World\"},{\"name\":\"mmoSettings.isActive\",\"value\":true},{\"name\":\"mmoSettings.defaultAOI\",\"value\":\"50,50,0\"}]}");
		JSONObject mmo = monitored("room", "World");
		assertEquals("50,50,0", param(mmo, "mmoSettings", "defaultAOI"));
		// An MMO room has no gameSettings section at all, so param answers "(absent)".
		assertEquals("(absent)", param(mmo, "gameSettings", "game"));
		assertTrue(new JSONArray("[\"roomExtension\",\"gameSettings\"]").similar(mmo.getJSONArray("exclude")));

		((BuddyProperties) zone.getUserByName("bob").getBuddyProperties()).nickName = "Bobby";
		// While the buddy list is inactive, nickName reads as the string "null" even though it was
		// set.
		assertEquals("null", param(monitored("user", "bob"), "buddyProperties", "nickName"));
		// Turning the buddy list on in the zone settings takes effect on the next getData, without
		// a restart.
		sfs.getConfigurator().getZoneSetting("BasicExamples").buddyList.isActive = true;
		JSONObject bob = monitored("user", "bob");
		assertEquals("Bobby", param(bob, "buddyProperties", "nickName"));
		assertFalse(bob.has("exclude"));

		play("login BasicExamples bot type=npc");
		JSONObject bot = monitored("user", "bot");
		// For an NPC, the IP, session hash and client info are all replaced with "--- [npc]".
		assertEquals("--- [npc]", bot.getString("ip"));
		assertTrue(bot.getBoolean("npc"));
		assertEquals("--- [npc]", param(bot, "general", "ipAddress"));
		assertEquals("--- [npc]", param(bot, "general", "sessionHashId"));
		assertEquals("--- [npc]", param(bot, "general", "clientInfo"));
	}

	@Test
	void missingDescriptorsAndBadRoomSettingsAnswerErrors()
	{
		// Without the user descriptor, getData sends unexpError and still answers data, but the
		// monitored object has no params key.
		assertTrue(new File("config/admin/descriptors/runtime_user.txt").delete());
		List<String> out = zm("getData", "{\"id\":1,\"monitored\":{\"zone\":\"BasicExamples\",\"type\":\"user\",\"name\":\"bob\"}}");
		assertTrue(reply(out, "zoneMonitor.unexpError").getString("error").contains("runtime_user.txt"), out.toString());
		assertFalse(reply(out, "zoneMonitor.data").getJSONObject("monitored").has("params"));

		assertTrue(new File("config/admin/descriptors/config_room.txt").delete());
		out = zm("getRoomConfig", "{}");
		// A missing room descriptor answers roomConfigErr.
		assertTrue(reply(out, "zoneMonitor.roomConfigErr").getString("error").startsWith("Unable to load Room configuration settings descriptor"), out.toString());

		assertEquals(List.of("sfsadmin <- zoneMonitor.roomError {\"error\":\"Field not found: colour. Also no public setter found\"}"),
				zm("createRoom", "{\"zName\":\"BasicExamples\",\"settings\":[{\"name\":\"colour\",\"value\":\"red\"}]}"));
		// A value of the wrong type answers a generic roomError and creates no room.
		assertEquals(List.of("sfsadmin <- zoneMonitor.roomError {\"error\":\"Unexpected error during Room creation; check server log for details\"}"),
				zm("createRoom", "{\"zName\":\"BasicExamples\",\"settings\":[{\"name\":\"name\",\"value\":\"Big\"},{\"name\":\"maxUsers\",\"value\":\"many\"}]}"));
		assertNull(zone.getRoomByName("Big"));
	}
}
