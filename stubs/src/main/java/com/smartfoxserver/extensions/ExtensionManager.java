// Stand-in for the host server's extension manager: starts an extension in its zone and reloads it.
package com.smartfoxserver.extensions;

import com.smartfoxserver.entities.SFSZone;
import com.smartfoxserver.entities.Zone;

public class ExtensionManager
{
	public void startExtension(SFSExtension extension, Zone zone)
	{
		extension.setParentZone(zone);
		((SFSZone) zone).setExtension(extension);
		extension.init();
	}

	public void reloadExtension(ISFSExtension extension)
	{
		SFSExtension ext = (SFSExtension) extension;
		ext.getLogger().info("Reloading extension " + ext.getName());
		ext.destroy();
		ext.init();
	}
}
