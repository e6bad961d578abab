// Stand-in for the host server's server-side API interface.
package com.smartfoxserver.api;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.Room;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.managers.BanMode;
import com.smartfoxserver.entities.match.MatchExpression;
import com.smartfoxserver.entities.variables.UserVariable;
import com.smartfoxserver.exceptions.SFSCreateRoomException;
import com.smartfoxserver.exceptions.SFSRoomException;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public interface ISFSApi
{
	boolean checkSecurePassword(ISession session, String originalPass, String encryptedPass);

	Room createRoom(Zone zone, CreateRoomSettings settings, User owner, boolean joinIt, Room roomToLeave, boolean fireClientEvent, boolean fireServerEvent) throws SFSCreateRoomException;

	/**
	 * Declares no checked exception in this stub, unlike SmartFoxServer, whose joinRoom throws
	 * SFSJoinRoomException.
	 */
	void joinRoom(User user, Room room, String password, boolean asSpectator, Room roomToLeave);

	void removeRoom(Room room, boolean fireClientEvent, boolean fireServerEvent);

	void setUserVariables(User user, List<UserVariable> variables);

	List<User> findUsers(Collection<User> users, MatchExpression expression, int limit);

	List<Room> findRooms(List<Room> rooms, MatchExpression expression, int limit);

	void disconnectUser(User user);

	void killConnection(User user);

	void kickUser(User user, User moderator, String message, int delaySeconds);

	void banUser(User user, User moderator, String message, String reason, BanMode mode, int durationMinutes, int delaySeconds);

	void banUsersFromRoom(List<User> users, User moderator, Room room, String message, int interval, TimeUnit unit);

	void unbanUsersFromRoom(List<String> userNames, User moderator, Room room, String message);

	void sendAdminMessage(User sender, String message, ISFSObject params, Collection<ISession> recipients);

	void changeRoomName(User owner, Room room, String name) throws SFSRoomException;

	void changeRoomPassword(User owner, Room room, String password) throws SFSRoomException;

	void changeRoomCapacity(User owner, Room room, int maxUsers, int maxSpectators) throws SFSRoomException;

	ResponseAPI getResponseAPI();

	/** Stand-in for the host's client notifications that the code triggers. */
	interface ResponseAPI
	{
		void notifyRoomAdded(Room room);
	}
}
