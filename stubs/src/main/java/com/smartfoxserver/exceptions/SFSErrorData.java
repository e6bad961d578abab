// Stand-in for the host server's error data sent with a refusal.
package com.smartfoxserver.exceptions;

import java.util.ArrayList;
import java.util.List;

public class SFSErrorData
{
	private final SFSErrorCode code;
	private final List<String> params = new ArrayList<>();

	public SFSErrorData(SFSErrorCode code)
	{
		this.code = code;
	}

	public void addParameter(String param)
	{
		params.add(param);
	}

	@Override
	public String toString()
	{
		return code + " " + params;
	}
}
