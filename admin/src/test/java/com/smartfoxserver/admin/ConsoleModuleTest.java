/*
 * Tests the admin console module, with all tests sharing one server boot. Each request goes
 * through play as a "send sfsadmin console.<cmd>" line with a JSON body, and each answer is read
 * from the output line starting "sfsadmin <- console.". The helpers build on each other: send
 * builds the action string, and reply plays it and parses the JSON part of the answer. cmd sends
 * code as the "c" field, while script sends it Base64-encoded in the "script" field. The
 * interpreter keeps its globals between calls and between tests, so a name set in one request can
 * be read by a later one.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

/** One boot for the class: the console's interpreter starts slowly. Each test leaves the console unlocked. */
class ConsoleModuleTest
{
	/**
	 * The console answers only while this file exists; the lock test deletes it and then recreates
	 * it.
	 */
	private static final File UNLOCK = new File("config/ConsoleModuleUnlock.txt");
	private static SmartFoxServer sfs;

	@BeforeAll
	static void boot() throws Exception
	{
		sfs = TestServer.boot();
		// The file is created after boot, and createNewFile leaves an existing file as it is; bob
		// logs into BasicExamples so the joinRoom test has a user to move.
		UNLOCK.createNewFile();
		play("login admin sfsadmin sfsadmin", "login BasicExamples bob");
	}

	private static String send(String cmd, String key, String value)
	{
		// The value is wrapped in a one-field JSON object, so cmd("1 + 1") sends the body {"c":"1
		// + 1"}.
		return "send sfsadmin console." + cmd + " " + new JSONObject().put(key, value);
	}

	/** The console reply to one request, or null when none came. */
	private static JSONObject reply(String action)
	{
		List<String> out = play(action);
		String line = find(out, "sfsadmin <- console.");
		// Cutting at the first '{' drops the "sfsadmin <- console.<reply> " prefix and keeps only
		// the JSON payload.
		return line == null ? null : new JSONObject(line.substring(line.indexOf('{')));
	}

	private static JSONObject cmd(String code)
	{
		return reply(send("cmd", "c", code));
	}

	private static JSONObject script(String code)
	{
		// The source is encoded as UTF-8 bytes and then Base64, so its tabs and newlines travel as
		// plain Base64 text inside the JSON string.
		return reply(send("script", "script", Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void commandsAnswerValuesEscapedUnlessASpanAndErrors()
	{
		// Results come back as strings under "r"; angle brackets are turned into HTML entities
		// unless the value is a span, which passes through unchanged.
		assertEquals("2", cmd("1 + 1").getString("r"));
		assertEquals("&lt;b&gt;x", cmd("'<b>' + 'x'").getString("r"));
		assertEquals("<span>x</span>", cmd("'<span>x</span>'").getString("r"));

		// An assignment returns no value, so the reply is an empty object; the global y stays set
		// for the next call.
		assertTrue(cmd("y = 20").isEmpty());
		assertEquals("21", cmd("y + 1").getString("r"));

		// A failure has no "r" and carries the Python exception text under "e".
		JSONObject error = cmd("no_such_name");
		assertFalse(error.has("r"));
		assertTrue(error.getString("e").contains("NameError: name 'no_such_name' is not defined"), error.toString());
		assertTrue(cmd("1 +").getString("e").contains("SyntaxError"));
	}

	@Test
	void managersWorkFromTheConsole()
	{
		// Pins the runtime class name of each predefined interpreter global, in the order the
		// tuple lists them.
		assertEquals("['SmartFoxServer', 'BitSwarmEngine', 'SFSApi', 'SFSUserManager', 'SFSZoneManager', 'ExtensionManager', 'SFSBannedUserManager', 'SessionManager']",
				cmd("[type(m).__name__ for m in (sfs, eng, api, um, zm, xm, bum, sm)]").getString("r"));

		// The call runs against the live managers, so bob gets a joinRoom event and the server's
		// own room list shows him in the room.
		List<String> out = play(send("cmd", "c", "api.joinRoom(um.getUserByName('bob'), zm.getZoneByName('BasicExamples').getRoomByName('The Lobby'), None, False, None)"));
		assertNotNull(find(out, "bob <- joinRoom "), out.toString());
		assertTrue(sfs.getZoneManager().getZoneByName("BasicExamples").getRoomByName("The Lobby").getUserList().contains(sfs.getUserManager().getUserByName("bob")));
	}

	@Test
	void hintsListTheObjectsPublicMembers()
	{
		// A hint reply gives the simple class name of the evaluated object under "type" and its
		// member names under "hints", with no names starting with an underscore.
		JSONObject hints = reply(send("hint", "c", "zm.getZoneByName('BasicExamples')"));
		assertEquals("SFSZone", hints.getString("type"));
		List<Object> names = hints.getJSONArray("hints").toList();
		assertTrue(names.containsAll(List.of("getName", "getRoomByName", "getUserList")), names.toString());
		assertTrue(names.stream().noneMatch(n -> ((String) n).startsWith("_")), names.toString());

		// An expression that cannot be evaluated produces no console reply line, so reply returns
		// null.
		assertNull(reply(send("hint", "c", "no_such_name")));
	}

	@Test
	void scriptsAnswerTheResultOfExecuteOrTheError()
	{
		// A script must define execute(); its return value comes back under "r", and an exception
		// raised in it comes back under "e".
		assertEquals("Lobby: The Lobby", script("def execute():\n\treturn 'Lobby: ' + zm.getZoneByName('BasicExamples').getRoomByName('The Lobby').getName()\n").getString("r"));

		JSONObject error = script("def execute():\n\treturn 1 / 0\n");
		assertFalse(error.has("r"));
		assertTrue(error.getString("e").contains("ZeroDivisionError"), error.toString());
	}

	@Test
	void withoutTheUnlockFileEveryRequestIsLocked()
	{
		// The delete has to succeed, which also confirms that the boot step created the file.
		assertTrue(UNLOCK.delete());
		try
		{
			// Every request type, including reloadScripts and an empty script, answers only
			// console.locked {} and produces no other output.
			for (String action : List.of(send("cmd", "c", "1"), send("cmd", "c", "reloadScripts()"), send("hint", "c", "zm"), send("script", "script", "")))
				assertEquals(List.of("sfsadmin <- console.locked {}"), play(action));
		}
		finally
		{
			// Recreating the file in finally keeps the shared boot usable for later tests even
			// when an assertion above fails.
			assertDoesNotThrow(UNLOCK::createNewFile);
		}

		assertEquals("1", cmd("1").getString("r"));
	}

	@Test
	void consoleLockRefusesAllButReloadScripts()
	{
		// Setting this interpreter global locks the console in a different way from the missing
		// file: requests fail on the send with an IllegalStateException.
		assertTrue(cmd("__CONSOLE_LOCK = True").isEmpty());

		String script = Base64.getEncoder().encodeToString("def execute():\n\treturn 1\n".getBytes(StandardCharsets.UTF_8));
		for (String action : List.of(send("cmd", "c", "1"), send("hint", "c", "zm"), send("script", "script", script)))
		{
			List<String> out = play(action);
			assertEquals(List.of("sfsadmin !! send: java.lang.IllegalStateException: Admin Console is locked."), out);
		}

		// Reloading runs the helper script again, which clears the lock
		assertEquals("Scripts reloaded", cmd("reloadScripts()").getString("r"));
		assertEquals("1", cmd("1").getString("r"));
	}
}
