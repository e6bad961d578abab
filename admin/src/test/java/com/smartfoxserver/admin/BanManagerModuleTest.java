/*
 * Checks the ban manager admin requests: listing zones, banning online and offline users by name,
 * and listing and lifting name and address bans. Before each test, a server is booted and the
 * administrator is logged in. Bans are then made either through the banManager.ban request, via
 * the BAN template with a name and a duration in minutes, or directly on the banned-user manager.
 * awaitLogout polls the user manager so assertions run only after a banned user is gone.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.entities.managers.BanMode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.smartfoxserver.TestServer.find;
import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class BanManagerModuleTest
{
	/**
	 * The template takes the banned name and durMins; the zone, the message bye, a zero delay and
	 * the reason spam are fixed.
	 */
	private static final String BAN = "send sfsadmin banManager.ban {\"zone\":\"BasicExamples\",\"name\":\"%s\",\"msg\":\"bye\",\"delay\":0,\"reason\":\"spam\",\"durMins\":%d}";
	private static final String BANNED = "sfsadmin <- banManager.uNames {\"uNames\":[";

	private SmartFoxServer sfs;

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
		play("login admin sfsadmin sfsadmin");
	}

	/**
	 * Waits up to 100 rounds of 20 ms, two seconds in all, and fails if the user is still present.
	 */
	private void awaitLogout(String name) throws InterruptedException
	{
		for (int i = 0; i < 100 && sfs.getUserManager().getUserByName(name) != null; i++)
			Thread.sleep(20);
		assertNull(sfs.getUserManager().getUserByName(name), name + " still online");
	}

	@Test
	void getZonesLeavesOutTheAdminZone()
	{
		assertEquals(List.of("sfsadmin <- banManager.zones {\"zones\":[\"BasicExamples\"]}"), play("send sfsadmin banManager.getZones {}"));
	}

	@Test
	void onlineUserIsBannedThroughTheUserAndNegativeDurationIsTheLongest() throws Exception
	{
		play("login BasicExamples bob ip=10.0.0.9");
		// Only the first reply is checked: the online user receives the ban message before being
		// logged out.
		assertEquals(List.of("bob <- banMessage {\"message\":\"bye\"}"), play(BAN.formatted("bob", -5)).subList(0, 1));
		awaitLogout("bob");

		String list = find(play("send sfsadmin banManager.getUNames {\"zone\":\"BasicExamples\"}"), BANNED);
		// The negative duration is listed as 2147483647, the largest int, and the entry records
		// the address, the BY_NAME mode, the reason and the sending administrator.
		assertTrue(list.matches(".*\\[\"bob\",\"10\\.0\\.0\\.9\",\"BasicExamples\",\"BY_NAME\",\\d+,2147483647,\"spam\",\"sfsadmin\"]]}"), list);
		assertNotNull(find(play("login BasicExamples bob ip=10.0.0.9"), "bob !! login: banned"));
	}

	@Test
	void offlineUserIsBannedByNameUnderTheSendersNameAndExpiredBansAreNotListed() throws Exception
	{
		// Banning offline names answers nothing; dan's ban of 0 minutes has expired once the short
		// pause passes, so only carl is listed.
		assertEquals(List.of(), play(BAN.formatted("carl", 30), BAN.formatted("dan", 0)));
		Thread.sleep(5);

		String list = find(play("send sfsadmin banManager.getUNames {\"zone\":\"BasicExamples\"}"), BANNED);
		// An offline ban records an empty address.
		assertTrue(list.matches(".*\\{\"uNames\":\\[\\[\"carl\",\"\",\"BasicExamples\",\"BY_NAME\",\\d+,30,\"spam\",\"sfsadmin\"]]}"), list);
		assertEquals(List.of("carl !! login: banned from zone BasicExamples"), play("login BasicExamples carl"));
	}

	@Test
	void removeUNamesLiftsTheListedBansOrAllOnNull()
	{
		play(BAN.formatted("carl", 30), BAN.formatted("dan", 30), BAN.formatted("eve", 30));

		// The reply to a removal is the list of bans that remain.
		String list = find(play("send sfsadmin banManager.removeUNames {\"zone\":\"BasicExamples\",\"uNames\":[\"carl\",\"eve\"]}"), BANNED);
		assertTrue(list.matches(".*\\{\"uNames\":\\[\\[\"dan\",[^\\[]*]]}"), list);

		// A null name list lifts every name ban in the zone.
		assertEquals(List.of("sfsadmin <- banManager.uNames {\"uNames\":[]}"), play("send sfsadmin banManager.removeUNames {\"zone\":\"BasicExamples\",\"uNames\":null}"));
		assertTrue(sfs.getBannedUserManager().getBannedUsersByName("BasicExamples").isEmpty());
		assertNotNull(find(play("login BasicExamples carl"), "carl <- login"));
	}

	@Test
	void addressBansAreListedUnexpiredAndLiftedByListOrAllOnNull() throws Exception
	{
		play("login BasicExamples eve ip=10.0.0.1", "login BasicExamples fay ip=10.0.0.2", "login BasicExamples gus ip=10.0.0.3");
		for (String name : List.of("eve", "fay", "gus"))
			sfs.getBannedUserManager().banUser(sfs.getUserManager().getUserByName(name), null, name.equals("gus") ? 0 : 60, BanMode.BY_ADDRESS, "r", "m", 0);
		for (String name : List.of("eve", "fay", "gus"))
			awaitLogout(name);

		String list = find(play("send sfsadmin banManager.getIPs {}"), "sfsadmin <- banManager.IPs ");
		assertTrue(list.matches(".*\\{\"IPs\":\\[\\[\"eve\",\"10\\.0\\.0\\.1\",[^\\[]*],\\[\"fay\",\"10\\.0\\.0\\.2\",[^\\[]*]]}"), list);

		list = find(play("send sfsadmin banManager.removeIPs {\"IPs\":[\"10.0.0.1\"]}"), "sfsadmin <- banManager.IPs ");
		assertTrue(list.matches(".*\\{\"IPs\":\\[\\[\"fay\",[^\\[]*]]}"), list);
		// After its ban is lifted, the address admits a new name.
		assertNotNull(find(play("login BasicExamples eve2 ip=10.0.0.1"), "eve2 <- login"));

		assertEquals(List.of("sfsadmin <- banManager.IPs {\"IPs\":[]}"), play("send sfsadmin banManager.removeIPs {\"IPs\":null}"));
		assertTrue(sfs.getBannedUserManager().getBannedUsersByIp().isEmpty());
	}
}
