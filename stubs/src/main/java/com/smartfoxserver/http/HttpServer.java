// Stand-in for the host server's web server: no sockets; it holds the attributes that the server's
// parts share through it, among them the BlueBox connection manager.
package com.smartfoxserver.http;

import com.smartfoxserver.bitswarm.sessions.bluebox.BBConnectionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpServer
{
	public static final String BLUEBOX_MANAGER = "connectionManagerInstance";

	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	public HttpServer()
	{
		attributes.put(BLUEBOX_MANAGER, new BBConnectionManager());
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}
}
