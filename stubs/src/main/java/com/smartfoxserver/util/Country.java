// Stand-in for the host server's country record, as found by the geolocation lookup.
package com.smartfoxserver.util;

public class Country
{
	private final String isoCode;
	private final String name;

	public Country(String isoCode, String name)
	{
		this.isoCode = isoCode;
		this.name = name;
	}

	public String getIsoCode()
	{
		return isoCode;
	}

	public String getName()
	{
		return name;
	}
}
