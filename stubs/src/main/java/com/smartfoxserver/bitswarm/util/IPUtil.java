// Stand-in for the host server's IP address helper: tells whether an IPv4 address lies in a CIDR range.
package com.smartfoxserver.bitswarm.util;

import com.smartfoxserver.bitswarm.core.security.IPV4Range;

public class IPUtil
{
	public static boolean isInRange(String address, IPV4Range range)
	{
		Integer value = IPV4Range.parseAddress(address);

		return value != null && (value & range.getMask()) == range.getNetwork();
	}
}
