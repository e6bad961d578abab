/*
 * Forwards server trace messages to users of the admin tool's Zone Monitor. Messages from zones
 * other than the extension's own zone are packed into an array of entries. When at least one entry
 * exists, the array is sent as "zoneMonitor.log" to the users in the admin room whose "mod" value
 * equals "ZoneMonitor".
 */
package com.smartfoxserver.admin.handlers.events;

import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventSysParam;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.entities.match.MatchExpression;
import com.smartfoxserver.entities.match.StringMatch;
import com.smartfoxserver.exceptions.SFSException;
import com.smartfoxserver.extensions.BaseServerEventHandler;
import com.smartfoxserver.util.monitor.TraceMessage;

import java.util.List;

public class TraceMessageEvtHandler extends BaseServerEventHandler {
	private final String RESP_LOG_MESSAGES = "log";

	@SuppressWarnings("unchecked")
	public void handleServerEvent(ISFSEvent event) throws SFSException {

		if (event.getType() == SFSEventType.__TRACE_MESSAGE) {
			// Messages that arrive before the server has started are dropped.
			if (SmartFoxServer.getInstance().isStarted()) {
				List<TraceMessage> messages = (List<TraceMessage>) event.getParameter(SFSEventSysParam.TRACE_MESSAGE_LIST);
				ISFSArray logEntries = new SFSArray();

				// Pack messages
				for (TraceMessage message : messages) {
					// Messages from the admin extension's own zone are left out; zones are
					// compared by reference.
					if(message.getZone() != getParentExtension().getParentZone()) {
						ISFSObject entry = new SFSObject();
						
						entry.putString("zone", message.getZone().getName());
						// A message with no room is sent with an empty room name.
						entry.putString("room", message.getRoom() != null ? message.getRoom().getName() : "");
						entry.putLong("time", message.getTimestamp());
						entry.putString("level", message.getLevel().toString());
						entry.putString("msg", message.getMessage());
	
						logEntries.addSFSObject(entry);
					}
				}

				// Send data out
				if (logEntries.size() > 0) {
					MatchExpression expr = new MatchExpression("mod", StringMatch.EQUALS, "ZoneMonitor");
					List<User> recipients = getApi().findUsers(getParentExtension().getParentZone().getRoomByName(AdminExtension.ADMIN_ROOM_NAME).getUserList(), expr, 0);
					
					ISFSObject outParams = new SFSObject();
					outParams.putSFSArray("entries", logEntries);
					
					send("zoneMonitor.log", outParams, recipients);
				}
			}
		}
	}
}
