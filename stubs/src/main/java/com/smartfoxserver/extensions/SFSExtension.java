// Stand-in for the host server's extension base class: it holds the request and event handlers
// of one zone's extension and sends its messages through the stand-in server.
package com.smartfoxserver.extensions;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.api.ISFSApi;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.util.monitor.TraceMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SFSExtension implements ISFSExtension
{
	protected ISFSApi sfsApi = SmartFoxServer.getInstance().getAPIManager().getSFSApi();
	private final Map<String, BaseClientRequestHandler> requestHandlers = new ConcurrentHashMap<>();
	private final Map<SFSEventType, IServerEventHandler> eventHandlers = new ConcurrentHashMap<>();
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private String name;
	private Zone parentZone;

	public abstract void init();

	public void destroy()
	{
		requestHandlers.clear();
		eventHandlers.clear();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Zone getParentZone()
	{
		return parentZone;
	}

	public void setParentZone(Zone parentZone)
	{
		this.parentZone = parentZone;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public void addRequestHandler(String prefix, BaseClientRequestHandler handler)
	{
		handler.setParentExtension(this);
		requestHandlers.put(prefix, handler);
	}

	public void addEventHandler(SFSEventType type, IServerEventHandler handler)
	{
		if (handler instanceof BaseServerEventHandler)
			((BaseServerEventHandler) handler).setParentExtension(this);

		eventHandlers.put(type, handler);
	}

	public void send(String cmd, ISFSObject params, User recipient)
	{
		send(cmd, params, List.of(recipient));
	}

	public void send(String cmd, ISFSObject params, List<User> recipients)
	{
		SmartFoxServer.getInstance().sendToClients(cmd, params, recipients);
	}

	public void trace(ExtensionLogLevel level, Object... args)
	{
		StringBuilder msg = new StringBuilder();
		for (Object arg : args)
			msg.append(msg.length() > 0 ? " " : "").append(arg);

		switch (level)
		{
			case DEBUG -> logger.debug(msg.toString());
			case INFO -> logger.info(msg.toString());
			case WARN -> logger.warn(msg.toString());
			case ERROR -> logger.error(msg.toString());
		}

		SmartFoxServer.getInstance().dispatchTrace(new TraceMessage(parentZone, null, level, msg.toString()));
	}

	/** Stand-in's request routing: "prefix.command" goes to the handler registered under the prefix. */
	public void handleClientRequest(String command, User sender, ISFSObject params)
	{
		int dot = command.indexOf('.');
		BaseClientRequestHandler handler = requestHandlers.get(dot < 0 ? command : command.substring(0, dot));

		if (handler == null)
			throw new IllegalArgumentException("No request handler for " + command);

		if (handler.getClass().isAnnotationPresent(MultiHandler.class))
			params.putString("__[[REQUEST_ID]]__", command.substring(dot + 1));

		try
		{
			// Every request reaches the handler as TCP, whatever the sender's connection;
			// SmartFoxServer passes the transport the request came in on.
			handler.handleClientRequest(sender, params, TransportType.TCP);
		}
		catch (RuntimeException e)
		{
			throw failed(e);
		}
	}

	public boolean handlesEvent(SFSEventType type)
	{
		return eventHandlers.containsKey(type);
	}

	public void handleServerEvent(ISFSEvent event) throws Exception
	{
		IServerEventHandler handler = eventHandlers.get(event.getType());
		try
		{
			if (handler != null)
				handler.handleServerEvent(event);
		}
		catch (Exception e)
		{
			throw failed(e);
		}
	}

	/** A handler threw: the server's exception event goes out before the exception goes on to the caller. */
	private <E extends Exception> E failed(E e)
	{
		SmartFoxServer.getInstance().fireEvent(new SFSEvent(SFSEventType.EXTENSION_EXCEPTION).with(SFSEventParam.EXCEPTION, e), null);
		return e;
	}
}
