// Stand-in for the host server: it boots from the server folder (settings, zones, the admin zone
// with its extension), keeps the managers, delivers server events, and prints every message sent
// to a client as "<user> <- <command> <json>" (and every refusal as "<user> !! ...").
package com.smartfoxserver;

import com.smartfoxserver.analytics.AnalyticsDataManager;
import com.smartfoxserver.api.APIManager;
import com.smartfoxserver.api.SFSApi;
import com.smartfoxserver.bitswarm.sessions.Session;
import com.smartfoxserver.bitswarm.sessions.SessionManager;
import com.smartfoxserver.config.SFSConfigurator;
import com.smartfoxserver.config.ServerSettings;
import com.smartfoxserver.config.ZoneSettings;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.core.SFSEventSysParam;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.db.EmbeddedDB;
import com.smartfoxserver.entities.SFSRoom;
import com.smartfoxserver.entities.SFSUser;
import com.smartfoxserver.entities.SFSZone;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.entities.managers.IBannedUserManager;
import com.smartfoxserver.entities.managers.ILSManager;
import com.smartfoxserver.entities.managers.LSManager;
import com.smartfoxserver.entities.managers.SFSBannedUserManager;
import com.smartfoxserver.entities.managers.SFSStatsManager;
import com.smartfoxserver.entities.managers.SFSUserManager;
import com.smartfoxserver.entities.managers.SFSZoneManager;
import com.smartfoxserver.extensions.ExtensionManager;
import com.smartfoxserver.extensions.IServerEventHandler;
import com.smartfoxserver.extensions.SFSExtension;
import com.smartfoxserver.http.HttpServer;
import com.smartfoxserver.util.GeoLocationUtil;
import com.smartfoxserver.util.ServerUptime;
import com.smartfoxserver.util.TaskScheduler;
import com.smartfoxserver.util.monitor.TraceMessage;
import com.smartfoxserver.util.stats.TrafficMeter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartFoxServer
{
	public static final String ADMIN_ZONE = "--=={{{ AdminZone }}}==--";
	private static final String ADMIN_EXTENSION = "com.smartfoxserver.admin.AdminExtension";
	private static final SmartFoxServer instance = new SmartFoxServer();

	private final Logger log = LoggerFactory.getLogger(SmartFoxServer.class);
	private final List<String> output = new CopyOnWriteArrayList<>();
	private final Map<SFSEventType, List<IServerEventHandler>> listeners = new ConcurrentHashMap<>();
	private PrintStream out = System.out;
	private volatile boolean started;
	private long startTime;
	private SFSConfigurator configurator;
	private SFSZoneManager zoneManager;
	private SFSUserManager userManager;
	private APIManager apiManager;
	private ExtensionManager extensionManager;
	private IBannedUserManager bannedUserManager;
	private SessionManager sessionManager;
	private ILSManager lsManager;
	private HttpServer httpServer;
	private SFSStatsManager statsManager;
	private TaskScheduler taskScheduler;
	private EmbeddedDB embeddedDB;
	private AnalyticsDataManager analyticsDataManager;

	public static SmartFoxServer getInstance()
	{
		return instance;
	}

	/** Boots from the settings under the working folder's config/. */
	public synchronized void start() throws Exception
	{
		configurator = new SFSConfigurator();
		configurator.loadConfiguration();
		GeoLocationUtil.getInstance().init();
		zoneManager = new SFSZoneManager();
		userManager = new SFSUserManager();
		apiManager = new APIManager(new SFSApi(this));
		extensionManager = new ExtensionManager();
		bannedUserManager = new SFSBannedUserManager();
		sessionManager = new SessionManager();
		lsManager = new LSManager();
		httpServer = configurator.getServerSettings().webServer.isActive ? new HttpServer() : null;
		statsManager = new SFSStatsManager();
		taskScheduler = new TaskScheduler();
		embeddedDB = new EmbeddedDB(configurator.getServerSettings().hsqlDB.databaseName);
		listeners.clear();

		// The analytics part, when on: it records logouts and samples the performance figures; when off it has no database
		ServerSettings.AnalyticsSettings analytics = configurator.getServerSettings().analytics;
		analyticsDataManager = new AnalyticsDataManager(analytics.isActive ? embeddedDB.getDBManager() : null, taskScheduler, analytics.samplingIntervalSecs);
		if (analytics.isActive)
			analyticsDataManager.init();

		for (ZoneSettings settings : configurator.getZoneSettings())
		{
			if (settings.isActive)
				zoneManager.addZone(zoneManager.createZone(settings));
		}

		SFSZone adminZone = new SFSZone(-1, ADMIN_ZONE);
		zoneManager.addZone(adminZone);
		SFSExtension adminExtension = (SFSExtension) Class.forName(ADMIN_EXTENSION).getDeclaredConstructor().newInstance();
		adminExtension.setName("Admin");
		extensionManager.startExtension(adminExtension, adminZone);

		startTime = System.currentTimeMillis();
		started = true;
		log.info("Server started");
	}

	public synchronized void halt()
	{
		for (User user : userManager.getAllUsers())
			logout(user);

		for (Zone zone : zoneManager.getZoneList())
		{
			if (zone.getExtension() != null)
				((SFSExtension) zone.getExtension()).destroy();
		}

		if (analyticsDataManager != null)
			analyticsDataManager.destroy();
		taskScheduler.destroy();
		try
		{
			embeddedDB.shutdown();
		}
		catch (SQLException e)
		{
			log.warn("Database shutdown failed", e);
		}

		started = false;
		print("server halted");
	}

	public synchronized void restart()
	{
		halt();
		try
		{
			start();
			print("server restarted");
		}
		catch (Exception e)
		{
			print("server restart failed: " + e);
		}
	}

	//--- Client side of the stand-in ---

	public void setOutput(PrintStream out)
	{
		this.out = out;
	}

	/** Every line printed so far: the messages sent to clients and the refusals. */
	public List<String> getOutput()
	{
		return output;
	}

	public void print(String line)
	{
		output.add(line);
		out.println(line);
	}

	/**
	 * In this stub each message is printed as one text line and kept in the output list, instead
	 * of being written to the client's connection as the real server does. Its traffic is counted
	 * as the UTF-8 length of that text.
	 */
	public void sendToClients(String cmd, ISFSObject params, Collection<User> recipients)
	{
		for (User user : recipients)
		{
			String data = params != null ? params.toJson() : "{}";
			countTraffic(user, (cmd + " " + data).getBytes(StandardCharsets.UTF_8).length, true);
			print(user.getName() + " <- " + cmd + " " + data);
		}
	}

	/** A message to or from the user: its session's byte counters and its zone's traffic meter count it. */
	public void countTraffic(User user, int bytes, boolean written)
	{
		Session session = (Session) user.getSession();
		if (written)
			session.writtenTcpBytes += bytes;
		else
			session.readTcpBytes += bytes;

		((TrafficMeter) zoneManager.getZoneTrafficMeter(user.getZone().getName())).onTraffic(bytes);
		statsManager.count(session, bytes, !written);
	}

	public void refuse(User user, String action, String message)
	{
		print((user != null ? user.getName() : "?") + " !! " + action + ": " + message);
	}

	//--- Events ---

	/** Server-level listener, called for every zone's events of that type. */
	public void addEventListener(SFSEventType type, IServerEventHandler handler)
	{
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(handler);
	}

	/** Hands the event to the server-level listeners, then to the extension of the zone it names. */
	public void dispatchEvent(ISFSEvent event, Zone zone) throws Exception
	{
		for (IServerEventHandler handler : listeners.getOrDefault(event.getType(), List.of()))
			handler.handleServerEvent(event);

		if (zone != null && zone.getExtension() != null)
			((SFSExtension) zone.getExtension()).handleServerEvent(event);
	}

	/** An event of the server's own doing: a handler's failure is logged, not handed to the caller. */
	public void fireEvent(ISFSEvent event, Zone zone)
	{
		try
		{
			dispatchEvent(event, zone);
		}
		catch (Exception e)
		{
			log.warn(event.getType() + " event failed", e);
		}
	}

	/** The trace-message event goes to every extension that handles it. */
	public void dispatchTrace(TraceMessage message)
	{
		if (!started || zoneManager == null)
			return;

		ISFSEvent event = new SFSEvent(SFSEventType.__TRACE_MESSAGE).with(SFSEventSysParam.TRACE_MESSAGE_LIST, List.of(message));
		for (Zone zone : zoneManager.getZoneList())
		{
			SFSExtension extension = (SFSExtension) zone.getExtension();
			if (extension != null && extension.handlesEvent(SFSEventType.__TRACE_MESSAGE))
			{
				try
				{
					extension.handleServerEvent(event);
				}
				catch (Exception e)
				{
					log.warn("Trace event failed", e);
				}
			}
		}
	}

	/** The user leaves: the logout event goes out while the session still holds its data. */
	public void logout(User user)
	{
		if (userManager.getUserByName(user.getName()) != user)
			return;

		fireEvent(new SFSEvent(SFSEventType.USER_LOGOUT).with(SFSEventParam.USER, user).with(SFSEventParam.ZONE, user.getZone()), user.getZone());

		for (var room : user.getZone().getRoomList())
			((SFSRoom) room).removeUser(user);

		((SFSZone) user.getZone()).removeUser(user);
		userManager.removeUser(user);
		sessionManager.removeSession(user.getSession());
		print(user.getName() + " <- logout {}");
	}

	//--- Host API ---

	public boolean isStarted()
	{
		return started;
	}

	public String getVersion()
	{
		// A fixed string in this stub, whereas the real server reports the version it is running.
		return "3.0.0";
	}

	public ServerUptime getUptime()
	{
		return new ServerUptime(startTime);
	}

	public boolean isProcessControlAllowed()
	{
		return true;
	}

	public SFSConfigurator getConfigurator()
	{
		return configurator;
	}

	public SFSZoneManager getZoneManager()
	{
		return zoneManager;
	}

	public SFSUserManager getUserManager()
	{
		return userManager;
	}

	public APIManager getAPIManager()
	{
		return apiManager;
	}

	public ExtensionManager getExtensionManager()
	{
		return extensionManager;
	}

	public IBannedUserManager getBannedUserManager()
	{
		return bannedUserManager;
	}

	public SFSStatsManager getStatsManager()
	{
		return statsManager;
	}

	public SessionManager getSessionManager()
	{
		return sessionManager;
	}

	public ILSManager getLSManager()
	{
		return lsManager;
	}

	/** Null when the web server is off in the settings. */
	public HttpServer getHttpServer()
	{
		return httpServer;
	}

	public EmbeddedDB getEmbeddeDB()
	{
		return embeddedDB;
	}

	public AnalyticsDataManager getAnalyticsDataManager()
	{
		return analyticsDataManager;
	}
}
