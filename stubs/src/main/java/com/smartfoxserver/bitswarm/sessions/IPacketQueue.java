// Stand-in for the host server's outgoing packet queue.
package com.smartfoxserver.bitswarm.sessions;

public interface IPacketQueue
{
	float getPercentageUsed();
}
