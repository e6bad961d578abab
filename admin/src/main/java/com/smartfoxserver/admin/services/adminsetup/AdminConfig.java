package com.smartfoxserver.admin.services.adminsetup;

import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The admin tool's configuration, read from config/admin/admin-config.json: the modules, in the
 * order the tool shows them, and the client version check flag.
 */
public class AdminConfig
{
	public boolean disableVersionCheck;
	public List<ModuleConfig> modules = new ArrayList<>();

	public static class ModuleConfig
	{
		public String id;
		public String className;
		public String name;
		public String description;

		/**
		 * What the admin tool receives at login for each module it may show.
		 */
		public ISFSObject toSFSObject()
		{
			ISFSObject obj = new SFSObject();
			obj.putString("id", id);
			obj.putString("name", name);
			obj.putString("description", description);

			return obj;
		}
	}
}
