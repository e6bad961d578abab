// Stand-in for the host server's banned user manager interface.
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.entities.BannedUser;
import com.smartfoxserver.entities.User;

import java.util.Collection;

public interface IBannedUserManager
{
	Collection<BannedUser> getBannedUsersByName(String zoneName);

	Collection<BannedUser> getBannedUsersByIp();

	boolean isBanned(User user);

	void removeBannedUser(String nameOrAddress, String zoneName, BanMode mode);

	void banUser(User user, User moderator, int durationMinutes, BanMode mode, String reason, String message, int delaySeconds);

	void banUser(String name, String zoneName, int durationMinutes, BanMode mode, String reason, String moderatorName);
}
