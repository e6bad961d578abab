// Stand-in for the host server's buddy, an entry of a buddy list.
package com.smartfoxserver.buddylist;

public interface Buddy
{
}
