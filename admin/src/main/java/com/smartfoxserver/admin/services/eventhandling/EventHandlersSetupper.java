/*
 * Builds a fresh map from each server event type to the admin handler for that event, with new
 * handler instances on every call.
 */
package com.smartfoxserver.admin.services.eventhandling;

import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.admin.handlers.events.FileUploadEvtHandler;
import com.smartfoxserver.admin.handlers.events.LoginEvtHandler;
import com.smartfoxserver.admin.handlers.events.TraceMessageEvtHandler;
import com.smartfoxserver.admin.handlers.events.UserJoinZoneHandler;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.extensions.BaseServerEventHandler;

import java.util.EnumMap;
import java.util.Map;

/**
 * The admin zone's server event handlers: login, join zone, file uploads and trace messages.
 */
public class EventHandlersSetupper implements IEventHandlersSetupper
{
	@Override
	public Map<SFSEventType, BaseServerEventHandler> initAdminServerEventListeners(AdminExtension extension)
	{
		// EnumMap keeps at most one handler per event type and iterates in enum declaration order,
		// not in the order of the puts below.
		Map<SFSEventType, BaseServerEventHandler> handlers = new EnumMap<>(SFSEventType.class);
		handlers.put(SFSEventType.USER_LOGIN, new LoginEvtHandler());
		handlers.put(SFSEventType.USER_JOIN_ZONE, new UserJoinZoneHandler());
		handlers.put(SFSEventType.FILE_UPLOAD, new FileUploadEvtHandler());
		handlers.put(SFSEventType.__TRACE_MESSAGE, new TraceMessageEvtHandler());

		return handlers;
	}
}
