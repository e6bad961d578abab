// Stand-in for the host server's settings: one administrator of the remote admin tool (in config/server.xml).
package com.smartfoxserver.config;

import java.util.ArrayList;
import java.util.List;

public class AdminUser
{
	public String login = "";
	public String password = "";
	public boolean allowHalt = false;
	public List<String> disabledModules = new ArrayList<>();
}
