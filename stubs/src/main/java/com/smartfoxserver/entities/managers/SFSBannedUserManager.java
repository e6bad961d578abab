// Stand-in for the host server's banned user manager: the bans are kept in memory; a banned online
// user gets the message and is disconnected after the delay.
package com.smartfoxserver.entities.managers;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.entities.BannedUser;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class SFSBannedUserManager implements IBannedUserManager
{
	private final List<BannedUser> bans = new CopyOnWriteArrayList<>();

	public Collection<BannedUser> getBannedUsersByName(String zoneName)
	{
		return bans.stream().filter(b -> b.getMode() == BanMode.BY_NAME && b.getZone().equals(zoneName)).toList();
	}

	public Collection<BannedUser> getBannedUsersByIp()
	{
		return bans.stream().filter(b -> b.getMode() == BanMode.BY_ADDRESS).toList();
	}

	public boolean isBanned(User user)
	{
		return bans.stream().anyMatch(b -> !b.isExpired() && (b.getMode() == BanMode.BY_NAME
				? b.getName().equals(user.getName()) && b.getZone().equals(user.getZone().getName())
				: b.getIpAddress().equals(user.getSession().getAddress())));
	}

	public void removeBannedUser(String nameOrAddress, String zoneName, BanMode mode)
	{
		bans.removeIf(b -> b.getMode() == mode && (mode == BanMode.BY_NAME ? b.getName().equals(nameOrAddress) && b.getZone().equals(zoneName) : b.getIpAddress().equals(nameOrAddress)));
	}

	public void banUser(User user, User moderator, int durationMinutes, BanMode mode, String reason, String message, int delaySeconds)
	{
		bans.add(new BannedUser(user.getName(), user.getSession().getAddress(), user.getZone().getName(), mode, durationMinutes, reason, moderator != null ? moderator.getName() : ""));

		ISFSObject data = new SFSObject();
		data.putString("message", message);
		SmartFoxServer.getInstance().sendToClients("banMessage", data, List.of(user));
		CompletableFuture.delayedExecutor(delaySeconds, TimeUnit.SECONDS).execute(() -> SmartFoxServer.getInstance().logout(user));
	}

	public void banUser(String name, String zoneName, int durationMinutes, BanMode mode, String reason, String moderatorName)
	{
		bans.add(new BannedUser(name, "", zoneName, mode, durationMinutes, reason, moderatorName));
	}
}
