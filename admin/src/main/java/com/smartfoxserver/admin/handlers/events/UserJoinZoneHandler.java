/*
 * Handles a user's arrival in the zone in a fixed order: it raises the user to the administrator
 * privilege, stores the join time in a "gmt" user variable through the server API, and then moves
 * the user into the admin room, so the variable is already set by the time the user enters that
 * room.
 */
package com.smartfoxserver.admin.handlers.events;

import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.core.ISFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.variables.SFSUserVariable;
import com.smartfoxserver.entities.variables.UserVariable;
import com.smartfoxserver.exceptions.SFSException;
import com.smartfoxserver.extensions.BaseServerEventHandler;
import com.smartfoxserver.security.DefaultPermissionProfile;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class UserJoinZoneHandler extends BaseServerEventHandler {

	public void handleServerEvent(ISFSEvent event) throws SFSException {
		// The USER event parameter is cast straight to User.
		User user = (User) event.getParameter(SFSEventParam.USER);
		
		// Every user entering this zone gets the administrator privilege.
		user.setPrivilegeId(DefaultPermissionProfile.ADMINISTRATOR.getId());

		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Stores the current time in epoch milliseconds, as a double, in the "gmt" user variable.
		UserVariable var = new SFSUserVariable("gmt", (double) System.currentTimeMillis());
		// Arrays.asList yields a fixed-size list holding just this one variable.
		List<UserVariable> varsList = Arrays.asList(var);

		getApi().setUserVariables(user, varsList);

		// join AdminRoom
		Room adminRoom = getParentExtension().getParentZone().getRoomByName(AdminExtension.ADMIN_ROOM_NAME);
		// Relies on the admin room existing in the parent zone.
		getApi().joinRoom(user, adminRoom, null, false, null);
	}
}
