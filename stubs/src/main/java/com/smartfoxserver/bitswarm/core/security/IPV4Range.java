// Stand-in for the host server's IPv4 address range, given in CIDR form ("a.b.c.d/n").
package com.smartfoxserver.bitswarm.core.security;

public class IPV4Range
{
	private final int network;
	private final int mask;

	public IPV4Range(String cidr)
	{
		int slash = cidr.indexOf('/');
		Integer address = slash < 0 ? null : parseAddress(cidr.substring(0, slash).trim());
		int bits;

		try
		{
			bits = Integer.parseInt(cidr.substring(slash + 1).trim());
		}
		catch (NumberFormatException e)
		{
			bits = -1;
		}

		if (address == null || bits < 0 || bits > 32)
			throw new IllegalArgumentException("Invalid IPv4 range: " + cidr);

		mask = bits == 0 ? 0 : -1 << (32 - bits);
		network = address & mask;
	}

	public int getNetwork()
	{
		return network;
	}

	public int getMask()
	{
		return mask;
	}

	// The address as a 32 bit value, or null when it is not a dotted IPv4 address
	public static Integer parseAddress(String address)
	{
		String[] parts = address.split("\\.", -1);

		if (parts.length != 4)
			return null;

		int value = 0;

		for (String part : parts)
		{
			if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit))
				return null;

			int octet = Integer.parseInt(part);

			if (octet > 255)
				return null;

			value = (value << 8) | octet;
		}

		return value;
	}
}
