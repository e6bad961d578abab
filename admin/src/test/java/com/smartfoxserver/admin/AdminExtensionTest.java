/*
 * Drives a booted test server through scripted client actions to check the admin zone end to end.
 * Each test changes the live remote admin settings or the admin config file, then checks login
 * replies, refusals, halt and restart rights, and the routing of traces. play runs the action
 * strings and returns the output lines, and find picks the reply line with a given prefix.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.config.AdminUser;
import com.smartfoxserver.config.RemoteAdminSettings;
import com.smartfoxserver.entities.SFSUser;
import com.smartfoxserver.entities.SFSZone;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.security.DefaultPermissionProfile;
import com.smartfoxserver.util.SHA256;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class AdminExtensionTest
{
	private SmartFoxServer sfs;

	@BeforeEach
	void boot() throws Exception
	{
		// Runs before every test, so each test works on the server that TestServer.boot returns.
		sfs = TestServer.boot();
	}

	private RemoteAdminSettings remoteAdmin()
	{
		return sfs.getConfigurator().getServerSettings().remoteAdmin;
	}

	private Zone adminZone()
	{
		return sfs.getZoneManager().getZoneByName(SmartFoxServer.ADMIN_ZONE);
	}

	@Test
	void bootCreatesTheAdminRoomAndFollowsTheEncryptionSetting() throws Exception
	{
		assertNotNull(adminZone().getRoomByName(AdminExtension.ADMIN_ROOM_NAME));
		assertFalse(((SFSZone) adminZone()).isEncrypted());

		// The flag is saved and the server restarted, because the zone only turns encrypted after
		// a restart; the admin room must also be recreated.
		remoteAdmin().useEncryption = true;
		sfs.getConfigurator().saveServerSettings(false);
		sfs.restart();
		assertTrue(((SFSZone) adminZone()).isEncrypted());
		assertNotNull(adminZone().getRoomByName(AdminExtension.ADMIN_ROOM_NAME));
	}

	@Test
	void administratorLogsInAndJoinsTheAdminRoom()
	{
		List<String> out = play("login admin sfsadmin sfsadmin");
		String reply = find(out, "sfsadmin <- login ");
		assertNotNull(reply, out.toString());
		for (String key : List.of("\"serverVer\":\"3.0.0\"", "\"serverName\":\"Test Server\"", "\"uptime\":[", "\"procCtrl\":true", "\"allowHalt\":true", "\"modules\":[", "\"disVerChk\":false"))
			assertTrue(reply.contains(key), key + " in " + reply);

		SFSUser user = (SFSUser) adminZone().getUserByName("sfsadmin");
		assertEquals(DefaultPermissionProfile.ADMINISTRATOR.getId(), user.getPrivilegeId());
		// Login sets a gmt user variable, and it must hold a Double.
		assertTrue(user.getVariable("gmt").getValue() instanceof Double);
		assertTrue(adminZone().getRoomByName(AdminExtension.ADMIN_ROOM_NAME).getUserList().contains(user));
	}

	@Test
	void loginListsTheLoadedModulesThatAreNotDisabledForTheAdministrator() throws Exception
	{
		File config = new File("config/admin/admin-config.json");
		// Puts a module whose class does not exist at the head of the modules array. This relies
		// on the file containing exactly the text "modules": [ and takes effect through the
		// restart that follows.
		FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, "UTF-8").replace("\"modules\": [", "\"modules\": [{\"id\": \"Ghost\", \"className\": \"no.such.Handler\"},"), "UTF-8");
		sfs.restart();
		// Index 1 is the administrator who logs in as moderator below. Hiding Console for that
		// administrator must not hide it for sfsadmin.
		remoteAdmin().getAdministrators().get(1).disabledModules = List.of("Console");

		String reply = find(play("login admin moderator moderator"), "moderator <- login");
		assertTrue(reply.contains("{\"id\":\"Dashboard\",\"name\":\"Dashboard\""), reply);
		// Ghost fails to load, so it must not be offered even though it is still a configured
		// entry.
		assertFalse(reply.contains("Ghost"), reply);
		assertFalse(reply.contains("\"Console\""), reply);
		assertTrue(find(play("login admin sfsadmin sfsadmin"), "sfsadmin <- login").contains("{\"id\":\"Console\""));
	}

	@Test
	void loginRefusals()
	{
		// A wrong password and an unknown name give the same message; ver=29999 is below the 3.0.0
		// minimum.
		assertRefused("login admin sfsadmin wrong", "Invalid administrator username or password");
		assertRefused("login admin nobody sfsadmin", "Invalid administrator username or password");
		assertRefused("login admin sfsadmin sfsadmin ver=29999", "minimum valid version is 3.0.0");

		// A dedicated admin port refuses logins arriving elsewhere; -1 lifts that for the rest of
		// the test.
		remoteAdmin().adminTcpPort = 9934;
		assertRefused("login admin sfsadmin sfsadmin", "Invalid administration port");
		remoteAdmin().adminTcpPort = -1;

		remoteAdmin().allowedRemoteAddresses = List.of("10.0.0.7");
		assertRefused("login admin sfsadmin sfsadmin ip=10.0.0.8", "invalid remote IP address");
		assertNotNull(find(play("login admin sfsadmin sfsadmin ip=10.0.0.7"), "sfsadmin <- login"));

		remoteAdmin().allowedRemoteAddresses = List.of("192.168.1.0/24");
		assertRefused("login admin moderator moderator ip=192.168.2.1", "invalid remote IP address");
		assertNotNull(find(play("login admin moderator moderator ip=192.168.1.77"), "moderator <- login"));
	}

	private void assertRefused(String action, String message)
	{
		List<String> out = play(action);
		// A refusal must produce exactly one output line, marked " !! login: ".
		assertTrue(out.size() == 1 && out.get(0).contains(" !! login: ") && out.get(0).contains(message), out.toString());
	}

	@Test
	void hashedPasswordsAreCheckedAgainstTheClearPassword() throws Exception
	{
		remoteAdmin().hashPasswords = true;
		AdminUser admin = remoteAdmin().getAdministrators().get(0);
		// Stored as uppercase hex of SHA-256("sfsadmin"). AdminUtils parses that hex, in either
		// case, into the same AES key a clear password would hash to, so the clear password still
		// logs in.
		admin.password = SHA256.newInstance().getHash("sfsadmin").toUpperCase();

		assertRefused("login admin sfsadmin wrong", "Invalid administrator username or password");
		assertNotNull(find(play("login admin sfsadmin sfsadmin"), "sfsadmin <- login"));
	}

	@Test
	void haltAndRestartNeedAllowHalt()
	{
		play("login admin sfsadmin sfsadmin", "login admin moderator moderator");

		// The moderator lacks the halt right, so both requests are refused and the server keeps
		// running.
		List<String> out = play("send moderator admin.halt {}", "send moderator admin.restart {}");
		assertEquals(2, out.size(), out.toString());
		assertTrue(out.get(0).contains("Administrator 'moderator' is not allowed to halt or restart"), out.get(0));
		assertTrue(sfs.isStarted());

		out = play("send sfsadmin admin.restart {}");
		assertTrue(out.contains("server restarted"), out.toString());
		assertTrue(sfs.isStarted());
		// A restart drops logged-in users, so sfsadmin must log in again before halting.
		assertNull(sfs.getUserManager().getUserByName("sfsadmin"));

		play("login admin sfsadmin sfsadmin");
		assertTrue(play("send sfsadmin admin.halt {}").contains("server halted"));
		assertFalse(sfs.isStarted());
	}

	@Test
	void tracesOfGameZonesReachZoneMonitorUsersOnly()
	{
		// The mod variable names the module each administrator has open; only the one on
		// ZoneMonitor should receive game-zone traces.
		play("login admin sfsadmin sfsadmin", "login admin moderator moderator", "var sfsadmin mod ZoneMonitor", "var moderator mod Dashboard");

		List<String> out = play("trace BasicExamples boss spawned");
		assertEquals(1, out.size(), out.toString());
		assertTrue(out.get(0).startsWith("sfsadmin <- zoneMonitor.log {\"entries\":[{\"zone\":\"BasicExamples\",\"room\":\"\",\"time\":"), out.get(0));
		assertTrue(out.get(0).endsWith("\"level\":\"INFO\",\"msg\":\"boss spawned\"}]}"), out.get(0));

		// Traces raised in the admin zone itself reach nobody.
		assertEquals(List.of(), play("trace admin admin zone talk"));
	}
}
