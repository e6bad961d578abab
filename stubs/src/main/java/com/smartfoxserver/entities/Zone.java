// Stand-in for the host server's zone interface.
package com.smartfoxserver.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.buddylist.BuddyListManager;
import com.smartfoxserver.db.IDBManager;
import com.smartfoxserver.extensions.ISFSExtension;
import com.smartfoxserver.util.WordFilter;

import java.util.Collection;
import java.util.List;

public interface Zone
{
	int getId();

	String getName();

	ISFSExtension getExtension();

	Collection<String> getGroups();

	List<Room> getRoomListFromGroup(String groupId);

	List<Room> getRoomList();

	Room getRoomByName(String name);

	Collection<User> getUsersInGroup(String groupId);

	Collection<User> getUserList();

	int getUserCount();

	User getUserByName(String name);

	Collection<ISession> getSessionList();

	int getTotalRoomCount();

	int getGameRoomCount();

	void setEncrypted(boolean encrypted);

	BuddyListManager getBuddyListManager();

	WordFilter getWordFilter();

	IDBManager getDBManager();
}
