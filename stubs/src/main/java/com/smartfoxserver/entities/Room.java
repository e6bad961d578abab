// Stand-in for the host server's room interface.
package com.smartfoxserver.entities;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.extensions.ISFSExtension;

import java.util.Collection;

public interface Room
{
	String getName();

	String getGroupId();

	Collection<User> getUserList();

	Collection<ISession> getSessionList();

	ISFSExtension getExtension();

	boolean isEmpty();

	boolean isGame();

	RoomSize getSize();

	User getOwner();

	int getMaxUsers();

	int getMaxSpectators();

	long getLifeTime();

	boolean isUseWordsFilter();

	boolean isFlagSet(SFSRoomSettings flag);

	Collection<String> getBannedUserIds();
}
