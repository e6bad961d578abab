// Stand-in for the host server's settings: the server-wide settings read from and saved to config/server.xml.
package com.smartfoxserver.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.smartfoxserver.util.IAdminHelper;

import java.util.ArrayList;
import java.util.List;

public class ServerSettings
{
	public String serverName = "";
	public String licenseCode = "";
	public String licenseNotificationRecipients = "";
	public String licenseNotificationSender = "";
	public boolean maxCcuAlert = false;
	public IpFilterSettings ipFilter = new IpFilterSettings();
	public BannedUserManagerSettings bannedUserManager = new BannedUserManagerSettings();
	public RemoteAdminSettings remoteAdmin = new RemoteAdminSettings();
	public MailerSettings mailer = new MailerSettings();
	public WebServerSettings webServer = new WebServerSettings();
	public AnalyticsSettings analytics = new AnalyticsSettings();
	public AudioSettings audio = new AudioSettings();
	public HsqlDBSettings hsqlDB = new HsqlDBSettings();
	public ExternalDBSettings externalDB = new ExternalDBSettings();
	public GeoLocationDBSettings geolocationDB = new GeoLocationDBSettings();
	
	@JsonIgnore
	public IAdminHelper adminHelper;
	
	/**
	 * Empty in this stub, unlike the host server's IP filter settings with their address lists and
	 * per-address connection limit; since unknown XML properties are ignored on load, that section
	 * of server.xml is dropped.
	 */
	public static class IpFilterSettings
	{
	}
	
	public static class BannedUserManagerSettings
	{
	}
	
	public static class MailerSettings
	{
		public boolean isActive = false;
	}
	
	public static class WebServerSettings
	{
		public boolean isActive = true;
		public boolean enableHttp = true;
		public boolean enableHttps = false;
		public int httpPort = 8080;
		public int httpsPort = 8443;
		public List<String> tomcatUsers = new ArrayList<>();
		
		public boolean getEnableHttp()
		{
			return enableHttp;
		}
		
		public boolean getEnableHttps()
		{
			return enableHttps;
		}
		
		public int getHttpPort()
		{
			return httpPort;
		}
		
		public int getHttpsPort()
		{
			return httpsPort;
		}
		
		public List<String> getTomcatUsers()
		{
			return tomcatUsers;
		}
	}
	
	public static class AnalyticsSettings
	{
		public boolean isActive = true;
		public int samplingIntervalSecs = 10;
	}
	
	public static class AudioSettings
	{
		public boolean isActive = false;
	}
	
	public static class HsqlDBSettings
	{
		public boolean isActive = true;
		public String databaseName = "sfsdb";
	}
	
	public static class ExternalDBSettings
	{
		public boolean isActive = false;
	}
	
	public static class GeoLocationDBSettings
	{
		public String downloadDomain = "";
		public String downloadPath = "";
	}
}
