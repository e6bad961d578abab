// Stand-in for the host server's web server settings tool: records the SSL keystore path and password in config/tomcat-ssl.properties.
package com.smartfoxserver.util.tomcat;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public class TomcatSettingsUtil
{
	private static final String SETTINGS_FILE = "config/tomcat-ssl.properties";

	public void setSSLCertificate(String keystorePath, String password) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("keystoreFile", keystorePath);
		props.setProperty("keystorePass", password);

		try (OutputStream out = new FileOutputStream(SETTINGS_FILE))
		{
			props.store(out, "SSL certificate of the web server");
		}
	}
}
