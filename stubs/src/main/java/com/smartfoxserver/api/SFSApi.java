// Stand-in for the host server's server-side API: it changes the in-memory zones, rooms and users
// and sends the client messages through the stand-in server.
package com.smartfoxserver.api;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.core.SFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.SFSRoom;
import com.smartfoxserver.entities.SFSUser;
import com.smartfoxserver.entities.SFSZone;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.entities.managers.BanMode;
import com.smartfoxserver.entities.match.MatchExpression;
import com.smartfoxserver.entities.variables.UserVariable;
import com.smartfoxserver.exceptions.SFSCreateRoomException;
import com.smartfoxserver.exceptions.SFSRoomException;
import com.smartfoxserver.game.SFSGame;
import com.smartfoxserver.mmo.MMORoom;
import com.smartfoxserver.util.SHA256;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class SFSApi implements ISFSApi
{
	private final SmartFoxServer sfs;
	private final ResponseAPI responseAPI;

	public SFSApi(SmartFoxServer sfs)
	{
		this.sfs = sfs;
		// Sends only the room name to the zone's users, unlike SmartFoxServer, whose room-added
		// notice carries the full room data.
		this.responseAPI = room -> sfs.sendToClients("roomAdd", roomData(room), ((SFSRoom) room).getZone().getUserList());
	}

	private static ISFSObject roomData(Room room)
	{
		ISFSObject data = new SFSObject();
		data.putString("room", room.getName());
		return data;
	}

	public boolean checkSecurePassword(ISession session, String originalPass, String encryptedPass)
	{
		if (originalPass == null || encryptedPass == null)
			return false;

		try
		{
			return SHA256.newInstance().getHash(session.getHashId() + originalPass).equalsIgnoreCase(encryptedPass);
		}
		catch (NoSuchAlgorithmException e)
		{
			return false;
		}
	}

	public Room createRoom(Zone zone, CreateRoomSettings settings, User owner, boolean joinIt, Room roomToLeave, boolean fireClientEvent, boolean fireServerEvent) throws SFSCreateRoomException
	{
		if (settings.name == null || settings.name.isEmpty())
			throw new SFSCreateRoomException("A room needs a name");

		if (zone.getRoomByName(settings.name) != null)
			throw new SFSCreateRoomException("Room already exists: " + settings.name);

		SFSRoom room = settings.mmoSettings != null ? new MMORoom(settings.name, settings.mmoSettings) : settings.game ? new SFSGame(settings.name) : new SFSRoom(settings.name);
		// The settings' maxVariablesAllowed and autoRemoveMode are not applied here, while
		// SmartFoxServer gives the new room both.
		room.setGroupId(settings.groupId);
		room.setPassword(settings.password);
		room.setMaxUsers(settings.maxUsers);
		room.setMaxSpectators(settings.maxSpectators);
		room.setFlags(settings.roomSettings);
		room.setOwner(owner);
		room.setZone(zone);
		((SFSZone) zone).addRoom(room);

		if (fireClientEvent)
			responseAPI.notifyRoomAdded(room);

		if (fireServerEvent)
			sfs.fireEvent(new SFSEvent(SFSEventType.ROOM_ADDED).with(SFSEventParam.ROOM, room).with(SFSEventParam.ZONE, zone), zone);

		if (joinIt && owner != null)
			joinRoom(owner, room, settings.password, false, roomToLeave);

		return room;
	}

	public void joinRoom(User user, Room room, String password, boolean asSpectator, Room roomToLeave)
	{
		// The password, spectator flag and room capacity are not checked in this stub, unlike
		// SmartFoxServer, which refuses a wrong password or a full room.
		if (room.getBannedUserIds().contains(user.getName()))
		{
			sfs.refuse(user, "joinRoom", "User " + user.getName() + " is banned from room " + room.getName());
			return;
		}

		if (roomToLeave != null)
			((SFSRoom) roomToLeave).removeUser(user);

		((SFSRoom) room).addUser(user);
		// The player id is the user count after joining, so ids can repeat: A gets 1, B gets 2, A
		// leaves, C gets 2. SmartFoxServer hands out a free id instead.
		user.getPlayerIds().put(room, room.getUserList().size());
		sfs.sendToClients("joinRoom", roomData(room), List.of(user));
		sfs.fireEvent(new SFSEvent(SFSEventType.USER_JOIN_ROOM).with(SFSEventParam.USER, user).with(SFSEventParam.ROOM, room).with(SFSEventParam.ZONE, user.getZone()), user.getZone());
	}

	public void removeRoom(Room room, boolean fireClientEvent, boolean fireServerEvent)
	{
		SFSRoom sfsRoom = (SFSRoom) room;
		((SFSZone) sfsRoom.getZone()).removeRoom(room);

		if (fireClientEvent)
			sfs.sendToClients("roomRemove", roomData(room), sfsRoom.getZone().getUserList());

		if (fireServerEvent)
			sfs.fireEvent(new SFSEvent(SFSEventType.ROOM_REMOVED).with(SFSEventParam.ROOM, room).with(SFSEventParam.ZONE, sfsRoom.getZone()), sfsRoom.getZone());
	}

	public void setUserVariables(User user, List<UserVariable> variables)
	{
		for (UserVariable var : variables)
			((SFSUser) user).setVariable(var);
	}

	public List<User> findUsers(Collection<User> users, MatchExpression expression, int limit)
	{
		return users.stream().filter(expression::matches).limit(limit > 0 ? limit : Long.MAX_VALUE).toList();
	}

	public List<Room> findRooms(List<Room> rooms, MatchExpression expression, int limit)
	{
		return rooms.stream().filter(expression::matches).limit(limit > 0 ? limit : Long.MAX_VALUE).toList();
	}

	public void disconnectUser(User user)
	{
		sfs.logout(user);
	}

	public void killConnection(User user)
	{
		sfs.sendToClients("connectionLost", new SFSObject(), List.of(user));
		sfs.logout(user);
	}

	public void kickUser(User user, User moderator, String message, int delaySeconds)
	{
		ISFSObject data = new SFSObject();
		data.putString("message", message);
		sfs.sendToClients("moderatorMessage", data, List.of(user));
		CompletableFuture.delayedExecutor(delaySeconds, TimeUnit.SECONDS).execute(() -> sfs.logout(user));
	}

	public void banUser(User user, User moderator, String message, String reason, BanMode mode, int durationMinutes, int delaySeconds)
	{
		sfs.getBannedUserManager().banUser(user, moderator, durationMinutes, mode, reason, message, delaySeconds);
	}

	public void banUsersFromRoom(List<User> users, User moderator, Room room, String message, int interval, TimeUnit unit)
	{
		ISFSObject data = new SFSObject();
		data.putString("message", message);
		for (User user : users)
		{
			((SFSRoom) room).getBanLedger().getBannedList().put(user.getName(), System.currentTimeMillis() + unit.toMillis(interval));
			((SFSRoom) room).removeUser(user);
			sfs.sendToClients("roomBan", data, List.of(user));
		}
	}

	public void unbanUsersFromRoom(List<String> userNames, User moderator, Room room, String message)
	{
		((SFSRoom) room).getBanLedger().getBannedList().keySet().removeAll(userNames);
	}

	public void sendAdminMessage(User sender, String message, ISFSObject params, Collection<ISession> recipients)
	{
		ISFSObject data = new SFSObject();
		data.putString("message", message);
		// The params object is dropped in this stub, while SmartFoxServer sends it along with the
		// message.
		sfs.sendToClients("adminMessage", data, recipients.stream().map(sfs.getUserManager()::getUserBySession).toList());
	}

	public void changeRoomName(User owner, Room room, String name) throws SFSRoomException
	{
		if (name == null || name.isEmpty() || ((SFSRoom) room).getZone().getRoomByName(name) != null)
			throw new SFSRoomException("Room name not allowed: " + name);

		((SFSRoom) room).setName(name);
	}

	public void changeRoomPassword(User owner, Room room, String password) throws SFSRoomException
	{
		((SFSRoom) room).setPassword(password);
	}

	public void changeRoomCapacity(User owner, Room room, int maxUsers, int maxSpectators) throws SFSRoomException
	{
		if (maxUsers < 1 || maxSpectators < 0)
			throw new SFSRoomException("Room capacity not allowed: " + maxUsers + "/" + maxSpectators);

		((SFSRoom) room).setMaxUsers(maxUsers);
		((SFSRoom) room).setMaxSpectators(maxSpectators);
	}

	public ResponseAPI getResponseAPI()
	{
		return responseAPI;
	}
}
