// Stand-in for the host server's buddy properties of a user: what its buddies see of it.
package com.smartfoxserver.buddylist;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuddyProperties
{
	public boolean inited = false;
	public boolean online = false;
	public String nickName = null;
	public String state = null;
	private final List<BuddyVariable> variables = new CopyOnWriteArrayList<>();

	public List<BuddyVariable> getVariables()
	{
		return variables;
	}
}
