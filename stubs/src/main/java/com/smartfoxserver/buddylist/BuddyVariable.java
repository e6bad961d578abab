// Stand-in for the host server's buddy variable, a value a user shares with its buddies.
package com.smartfoxserver.buddylist;

public interface BuddyVariable
{
}
