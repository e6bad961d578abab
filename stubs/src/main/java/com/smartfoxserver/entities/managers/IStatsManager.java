// Stand-in for the host server's statistics interface: connection counters and traffic totals since the start.
package com.smartfoxserver.entities.managers;

public interface IStatsManager
{
	ConnectionStats getSessionStats();

	ConnectionStats getUserStats();

	long getTotalInBytes();

	long getTotalTcpInBytes();

	long getTotalUdpInBytes();

	long getTotalWsInBytes();

	long getTotalBbInBytes();

	long getTotalOutBytes();

	long getTotalTcpOutBytes();

	long getTotalUdpOutBytes();

	long getTotalWsOutBytes();

	long getTotalBbOutBytes();

	long getTotalInPackets();

	long getTotalTcpInPackets();

	long getTotalUdpInPackets();

	long getTotalWsInPackets();

	long getTotalBbInPackets();

	long getTotalOutPackets();

	long getTotalTcpOutPackets();

	long getTotalUdpOutPackets();

	long getTotalWsOutPackets();

	long getTotalBbOutPackets();

	long getTotalOutgoingDroppedPackets();

	long getTotalIncomingDroppedPackets();
}
