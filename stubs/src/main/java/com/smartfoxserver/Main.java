// Stand-in for the host server's start: it boots the stand-in server from the working folder, then
// reads standard input, one client action a line (see the README), and plays it against the server.
package com.smartfoxserver;

import com.smartfoxserver.bitswarm.sessions.Session;
import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.bitswarm.sessions.bluebox.BBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.BBConnectionManager;
import com.smartfoxserver.core.SFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.SFSUser;
import com.smartfoxserver.entities.SFSZone;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.entities.variables.SFSUserVariable;
import com.smartfoxserver.exceptions.SFSException;
import com.smartfoxserver.extensions.ExtensionLogLevel;
import com.smartfoxserver.extensions.SFSExtension;
import com.smartfoxserver.http.HttpServer;
import com.smartfoxserver.util.GeoLocationUtil;
import com.smartfoxserver.util.SHA256;
import com.smartfoxserver.util.UploadedFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class Main
{
	public static void main(String[] args) throws Exception
	{
		System.setProperty("logback.configurationFile", "config/logback.xml");
		SmartFoxServer sfs = SmartFoxServer.getInstance();
		sfs.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (sfs.isStarted() && (line = in.readLine()) != null)
			perform(line);

		if (sfs.isStarted())
			sfs.halt();

		System.exit(0);
	}

	/** Plays one client action; a failure is printed, never thrown. */
	public static void perform(String line)
	{
		SmartFoxServer sfs = SmartFoxServer.getInstance();
		String[] words = line.trim().split("\\s+", 4);

		if (words[0].isEmpty() || words[0].startsWith("#"))
			return;

		User user = words.length > 1 ? sfs.getUserManager().getUserByName(words[1]) : null;
		try
		{
			switch (words[0])
			{
				case "login" -> login(line.trim().split("\\s+"));
				case "join" -> sfs.getAPIManager().getSFSApi().joinRoom(user, known(user.getZone().getRoomByName(line.trim().split("\\s+", 3)[2]), "room " + line.trim().split("\\s+", 3)[2]), null, false, null);
				case "var" -> sfs.getAPIManager().getSFSApi().setUserVariables(user, List.of(new SFSUserVariable(words[2], words[3])));
				case "send" -> send(user, words[2], words.length > 3 ? words[3] : "{}");
				case "upload" -> upload(user, line.trim().split("\\s+"));
				case "trace" -> ((SFSExtension) known(zone(words[1]), "zone " + words[1]).getExtension()).trace(ExtensionLogLevel.INFO, line.trim().split("\\s+", 3)[2]);
				case "logout" -> sfs.logout(user);
				default -> sfs.refuse(null, words[0], "unknown action");
			}
		}
		catch (Exception e)
		{
			sfs.refuse(user, words[0], e instanceof NoSuchElementException ? e.getMessage() : e instanceof NullPointerException && user == null ? "unknown user" : String.valueOf(e));
		}
	}

	/** The zone or room looked up, or a refusal that names it as unknown. */
	private static <T> T known(T found, String what)
	{
		if (found == null)
			throw new NoSuchElementException("unknown " + what);
		return found;
	}

	private static Zone zone(String name)
	{
		return SmartFoxServer.getInstance().getZoneManager().getZoneByName(name.equals("admin") ? SmartFoxServer.ADMIN_ZONE : name);
	}

	private static void login(String[] words) throws Exception
	{
		SmartFoxServer sfs = SmartFoxServer.getInstance();
		Map<String, String> options = new HashMap<>(Map.of("type", "tcp", "ip", "127.0.0.1", "ver", "30000"));
		String password = "";
		for (int i = 3; i < words.length; i++)
		{
			if (words[i].contains("="))
				options.put(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
			else
				password = words[i];
		}

		SFSZone zone = (SFSZone) zone(words[1]);
		String name = words[2];
		if (zone == null || sfs.getUserManager().getUserByName(name) != null)
		{
			sfs.refuse(null, "login", zone == null ? "unknown zone " + words[1] : "user already logged in: " + name);
			return;
		}

		String type = options.get("type");
		if (type.equals("bluebox") && sfs.getHttpServer() == null)
		{
			sfs.refuse(null, "login", "BlueBox needs the web server, which is off");
			return;
		}
		// In this stub the session is built from the login line's type and ip options, with no
		// connection behind it; in the real server a session comes from a client's network
		// connection.
		Session session = new Session(switch (type)
		{
			case "websocket" -> SessionType.WEBSOCKET;
			case "bluebox" -> SessionType.BLUEBOX;
			case "npc" -> SessionType.VOIDCHANNEL;
			default -> SessionType.DEFAULT;
		}, options.get("ip"));
		if (GeoLocationUtil.getInstance().locateIP(options.get("ip")) != null)
			session.setSystemProperty("GeoLocation", GeoLocationUtil.getInstance().locateIP(options.get("ip")));
		if (!type.equals("npc"))
			session.setSystemProperty("ClientType", options.getOrDefault("client", "Unknown"));
		if (type.equals("bluebox"))
			session.setSystemProperty("bbClient", ((BBConnectionManager) sfs.getHttpServer().getAttribute(HttpServer.BLUEBOX_MANAGER)).connect(session));
		// A client connection opens (an NPC has none)
		if (!type.equals("npc"))
			sfs.fireEvent(new SFSEvent(SFSEventType.SESSION_ADDED).with(SFSEventParam.SESSION, session), null);

		SFSUser user = new SFSUser(name, session, type.equals("npc"));
		ISFSObject inData = new SFSObject();
		ISFSObject outData = new SFSObject();
		inData.putInt("clientVer", Integer.parseInt(options.get("ver")));
		String loginPassword = password;
		if (zone.getName().equals(SmartFoxServer.ADMIN_ZONE))
		{
			// The admin tool sends the clear password in the login data when passwords are hashed,
			// else the password hashed with the session's token.
			if (sfs.getConfigurator().getServerSettings().remoteAdmin.hashPasswords)
				inData.putString("password", password);
			else
				loginPassword = SHA256.newInstance().getHash(session.getHashId() + password);
		}

		user.setZone(zone);
		if (sfs.getBannedUserManager().isBanned(user))
		{
			sfs.refuse(user, "login", "banned from zone " + zone.getName());
			return;
		}

		try
		{
			sfs.dispatchEvent(new SFSEvent(SFSEventType.USER_LOGIN).with(SFSEventParam.LOGIN_NAME, name).with(SFSEventParam.LOGIN_PASSWORD, loginPassword)
					.with(SFSEventParam.SESSION, session).with(SFSEventParam.LOGIN_IN_DATA, inData).with(SFSEventParam.LOGIN_OUT_DATA, outData), zone);
		}
		catch (SFSException e)
		{
			sfs.refuse(user, "login", e.getMessage() + (e.getErrorData() != null ? " " + e.getErrorData() : ""));
			return;
		}

		zone.addUser(user);
		sfs.getUserManager().addUser(user);
		sfs.getSessionManager().addSession(session);
		ISFSObject reply = new SFSObject();
		reply.putString("zone", words[1]);
		reply.putSFSObject("data", outData);
		sfs.sendToClients("login", reply, List.of(user));
		sfs.dispatchEvent(new SFSEvent(SFSEventType.USER_JOIN_ZONE).with(SFSEventParam.USER, user).with(SFSEventParam.ZONE, zone), zone);
	}

	private static void send(User user, String command, String json)
	{
		((SFSUser) user).updateLastRequestTime();
		if (user.getSession().getSystemProperty("bbClient") instanceof BBClient client)
			client.request();
		// Traffic is counted here as the UTF-8 length of the command and JSON text, not as the
		// bytes of a request received over the network, as in the real server.
		SmartFoxServer.getInstance().countTraffic(user, (command + " " + json).getBytes(StandardCharsets.UTF_8).length, false);
		((SFSExtension) user.getZone().getExtension()).handleClientRequest(command, user, SFSObject.newFromJsonData(json));
	}

	private static void upload(User user, String[] words) throws Exception
	{
		File file = new File(words[2]);
		Path temp = Files.createTempFile("upload", ".tmp");
		Files.copy(file.toPath(), temp, StandardCopyOption.REPLACE_EXISTING);

		Map<String, String> httpParams = new HashMap<>();
		for (int i = 3; i < words.length; i++)
			httpParams.put(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));

		SmartFoxServer.getInstance().dispatchEvent(new SFSEvent(SFSEventType.FILE_UPLOAD).with(SFSEventParam.USER, user)
				.with(SFSEventParam.UPLOAD_FILE_LIST, List.of(new UploadedFile(temp.toString(), file.getName())))
				.with(SFSEventParam.UPLOAD_HTTP_PARAMS, httpParams), user.getZone());
	}
}
