/*
 * Default buddy values shown when the zone's buddy list is inactive: not inited, offline, null
 * nickname and state, and no variables.
 */
package com.smartfoxserver.admin.helper;

import com.smartfoxserver.buddylist.BuddyVariable;

import java.util.ArrayList;
import java.util.List;

public class FakeNullBuddyProperties
{
	public boolean inited = false;
	public boolean online = false;
	public String nickName = null;
	public String state = null;
	
	public List<BuddyVariable> getVariables()
	{
		return new ArrayList<BuddyVariable>();
	}
}
