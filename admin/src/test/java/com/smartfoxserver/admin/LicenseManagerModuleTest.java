/*
 * Tests the license manager module, booting a fresh server for each test. Two admins log in, and
 * the play script gives sfsadmin the mod variable LicenseManager and moderator the variable
 * BanManager. Requests are sent as moderator. Error replies go back to moderator, while dataSaved
 * notices reach sfsadmin, the user whose variable names this module. Each boot creates both
 * license files empty, so the tests can check whether a save keeps or removes them.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.config.ServerSettings;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class LicenseManagerModuleTest
{
	/**
	 * A saveData request sent by moderator; %s is replaced by the license code under test.
	 */
	private static final String SAVE = "send moderator licenseMan.saveData {\"code\":\"%s\",\"recipients\":\"ops@example.org\",\"sender\":\"sfs@example.org\",\"alert\":true}";

	private SmartFoxServer sfs;
	private final File licence = new File("config/license.sfs3");
	private final File kernel = new File("config/license.k");

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
		play("login admin sfsadmin sfsadmin", "login admin moderator moderator", "var sfsadmin mod LicenseManager", "var moderator mod BanManager");
		// createNewFile returns false for a file that already exists, so files left over from an
		// earlier test make the boot fail.
		assertTrue(licence.createNewFile() && kernel.createNewFile());
	}

	private ServerSettings settings()
	{
		return sfs.getConfigurator().getServerSettings();
	}

	@Test
	void getDataSendsTheSettingsAndNoDetailsWhenTheLicenceServerRefuses()
	{
		settings().licenseCode = "ABC-123";
		settings().licenseNotificationSender = null;
		settings().maxCcuAlert = true;
		// A null sender and unset recipients are both sent as empty strings, and no license
		// details are added because the license server refuses the request.
		assertEquals(List.of("sfsadmin <- licenseMan.data {\"code\":\"ABC-123\",\"recipients\":\"\",\"sender\":\"\",\"alert\":true}"), play("send sfsadmin licenseMan.getData {}"));
	}

	@Test
	void saveDataStoresAndSavesTheSettingsAndTellsTheModuleUsers() throws Exception
	{
		// The dataSaved notice names moderator as the sender but is delivered to sfsadmin, not to
		// moderator.
		assertEquals(List.of("sfsadmin <- licenseMan.dataSaved {\"code\":\"XYZ\",\"recipients\":\"ops@example.org\",\"sender\":\"sfs@example.org\",\"alert\":true,\"user\":\"moderator\"}"), play(SAVE.formatted("XYZ")));
		assertEquals("ops@example.org", settings().licenseNotificationRecipients);
		String xml = Files.readString(new File("config/server.xml").toPath());
		for (String part : List.of("<licenseCode>XYZ</licenseCode>", "<licenseNotificationRecipients>ops@example.org<", "<licenseNotificationSender>sfs@example.org<", "<maxCcuAlert>true<"))
			assertTrue(xml.contains(part), part);
		// Saving also leaves a copy of the previous file as server.xml.backup.
		assertTrue(new File("config/server.xml.backup").exists());
		assertTrue(licence.exists() && kernel.exists());
	}

	@Test
	void emptyCodeDeletesTheLicenceFiles()
	{
		play(SAVE.formatted(""));
		// An empty code is stored as "" and removes both license files.
		assertEquals("", settings().licenseCode);
		assertFalse(licence.exists() || kernel.exists());
	}

	@Test
	void failedSaveIsReportedAndKeepsTheLicenceFiles() throws Exception
	{
		File xml = new File("config/server.xml");
		// Replacing server.xml with a directory makes the write fail; the single error line goes
		// to moderator and mentions server.xml, and the license files stay.
		assertTrue(xml.delete() && xml.mkdir());
		List<String> out = play(SAVE.formatted(""));
		assertEquals(1, out.size(), out.toString());
		assertTrue(out.get(0).startsWith("moderator <- error {\"error\":\"") && out.get(0).contains("server.xml"), out.get(0));
		assertTrue(licence.exists() && kernel.exists());
	}

	@Test
	void testConnAndRefreshLicAreRefusedByTheLicenceServer()
	{
		// Each request gets its own error line naming the request the license server refused.
		assertEquals(List.of("moderator <- error {\"error\":\"License server refused the request 'checkLS'\"}", "moderator <- error {\"error\":\"License server refused the request 'refresh'\"}"),
				play("send moderator licenseMan.testConn {}", "send moderator licenseMan.refreshLic {}"));
	}
}
