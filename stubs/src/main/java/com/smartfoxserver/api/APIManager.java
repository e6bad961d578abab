// Stand-in for the host server's API manager.
package com.smartfoxserver.api;

public class APIManager
{
	private final ISFSApi sfsApi;

	public APIManager(ISFSApi sfsApi)
	{
		this.sfsApi = sfsApi;
	}

	public ISFSApi getSFSApi()
	{
		return sfsApi;
	}
}
