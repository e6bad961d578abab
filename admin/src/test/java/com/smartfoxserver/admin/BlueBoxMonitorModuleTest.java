/*
 * Checks the BlueBox monitor admin request. getData lists each BlueBox client that has a logged-in
 * user, as its zone, user id, name and session id followed by three zero figures. It leaves out
 * clients whose user has logged out, and answers noWS when the web server is off. Each test boots
 * its own server, and the last one saves changed settings and restarts before logging in.
 */
package com.smartfoxserver.admin;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.TestServer;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.entities.User;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.smartfoxserver.TestServer.play;
import static org.junit.jupiter.api.Assertions.*;

class BlueBoxMonitorModuleTest
{
	private static final String GET_DATA = "send sfsadmin bBoxMonitor.getData {}";

	private SmartFoxServer sfs;

	@BeforeEach
	void boot() throws Exception
	{
		sfs = TestServer.boot();
	}

	@Test
	void getDataListsTheBlueBoxClientsThatHaveAUser()
	{
		// bob logs in without a BlueBox type, so only dora is listed.
		play("login admin sfsadmin sfsadmin", "login BasicExamples bob", "login BasicExamples dora type=bluebox");
		User dora = sfs.getUserManager().getUserByName("dora");
		// The client is read from the session's bbClient system property to get the session id the
		// reply must carry.
		IBBClient client = (IBBClient) dora.getSession().getSystemProperty("bbClient");

		assertEquals(List.of("sfsadmin <- bBoxMonitor.data {\"clients\":[[\"BasicExamples\"," + dora.getId() + ",\"dora\",\"" + client.getSessionId() + "\",0,0,0]]}"), play(GET_DATA));
	}

	@Test
	void aClientWhoseUserLoggedOutIsLeftOut()
	{
		play("login admin sfsadmin sfsadmin", "login BasicExamples dora type=bluebox", "logout dora");
		assertEquals(List.of("sfsadmin <- bBoxMonitor.data {\"clients\":[]}"), play(GET_DATA));
	}

	@Test
	void withTheWebServerOffGetDataAnswersNoWS() throws Exception
	{
		// The setting is saved and the server restarted before the administrator logs in, so
		// getData sees the web server off.
		sfs.getConfigurator().getServerSettings().webServer.isActive = false;
		sfs.getConfigurator().saveServerSettings(false);
		sfs.restart();

		play("login admin sfsadmin sfsadmin");
		assertEquals(List.of("sfsadmin <- bBoxMonitor.noWS {}"), play(GET_DATA));
	}
}
