package com.smartfoxserver.admin.helper;

/**
 * Returned in place of a null Room or Zone extension; every field is empty.
 */
public class FakeNullExtension
{
	public String name = "";
	public String type = "";	
	public String extensionFileName = "";
	public String propertiesFileName = "";
	public String reloadMode = "";
}
