// Stand-in for the host server's record of a file received through an HTTP upload.
package com.smartfoxserver.util;

public class UploadedFile
{
	private final String tempFilePath;
	private final String originalName;

	public UploadedFile(String tempFilePath, String originalName)
	{
		this.tempFilePath = tempFilePath;
		this.originalName = originalName;
	}

	public String getTempFilePath()
	{
		return tempFilePath;
	}

	public String getOriginalName()
	{
		return originalName;
	}
}
