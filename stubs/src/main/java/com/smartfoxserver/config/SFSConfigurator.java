// Stand-in for the host server's configurator: reads config/server.xml and config/zones/*.zone.xml at boot and saves them back.
package com.smartfoxserver.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SFSConfigurator
{
	private static final String SERVER_FILE = "config/server.xml";
	private static final String ZONES_FOLDER = "config/zones/";
	private static final String ZONE_FILE_EXT = ".zone.xml";
	private static final String BACKUP_EXT = ".backup";
	
	private final XmlMapper mapper = new XmlMapper();
	private final List<ZoneSettings> zoneSettings = new CopyOnWriteArrayList<>();
	private ServerSettings serverSettings = new ServerSettings();
	
	public SFSConfigurator()
	{
		mapper.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.FIELD, Visibility.PUBLIC_ONLY);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
	}
	
	public synchronized void loadConfiguration() throws IOException
	{
		serverSettings = mapper.readValue(new File(SERVER_FILE), ServerSettings.class);
		zoneSettings.clear();
		
		File[] zoneFiles = new File(ZONES_FOLDER).listFiles((dir, name) -> name.endsWith(ZONE_FILE_EXT));
		
		if (zoneFiles != null)
		{
			Arrays.sort(zoneFiles);
			
			for (File file : zoneFiles)
				zoneSettings.add(mapper.readValue(file, ZoneSettings.class));
		}
	}
	
	public ServerSettings getServerSettings()
	{
		return serverSettings;
	}
	
	public List<ZoneSettings> getZoneSettings()
	{
		return zoneSettings;
	}
	
	public ZoneSettings getZoneSetting(int id)
	{
		for (ZoneSettings zone : zoneSettings)
		{
			if (zone.getId() == id)
				return zone;
		}
		
		return null;
	}
	
	public ZoneSettings getZoneSetting(String name)
	{
		for (ZoneSettings zone : zoneSettings)
		{
			if (zone.name.equals(name))
				return zone;
		}
		
		return null;
	}
	
	public synchronized void saveZoneSettings(ZoneSettings settings, boolean backup) throws IOException
	{
		write(zoneFile(settings.name), settings, backup);
	}
	
	/**
	 * A renamed zone: the file under the new name is written and the old name's file removed (backed up first if asked).
	 */
	public synchronized void saveZoneSettings(ZoneSettings settings, boolean backup, String oldName) throws IOException
	{
		File oldFile = zoneFile(oldName);
		
		if (backup)
			backup(oldFile);
		
		write(zoneFile(settings.name), settings, backup);
		
		if (!oldName.equals(settings.name))
			Files.deleteIfExists(oldFile.toPath());
	}
	
	/**
	 * Refuses (IllegalArgumentException) a zone whose name is already configured.
	 */
	public synchronized void saveNewZoneSettings(ZoneSettings settings) throws IOException
	{
		if (getZoneSetting(settings.name) != null)
			throw new IllegalArgumentException("Zone '" + settings.name + "' already exists");
		
		write(zoneFile(settings.name), settings, false);
		zoneSettings.add(settings);
	}
	
	public synchronized void removeZoneSetting(String name) throws IOException
	{
		zoneSettings.removeIf(zone -> zone.name.equals(name));
		Files.deleteIfExists(zoneFile(name).toPath());
	}
	
	public synchronized void saveServerSettings(boolean backup) throws IOException
	{
		write(new File(SERVER_FILE), serverSettings, backup);
	}
	
	private File zoneFile(String zoneName)
	{
		return new File(ZONES_FOLDER + zoneName + ZONE_FILE_EXT);
	}
	
	private void write(File file, Object settings, boolean backup) throws IOException
	{
		if (backup)
			backup(file);
		
		file.getParentFile().mkdirs();
		mapper.writeValue(file, settings);
	}
	
	// The copy sits beside the file as <file>.backup and replaces any earlier one.
	private void backup(File file) throws IOException
	{
		if (file.exists())
			Files.copy(file.toPath(), new File(file.getPath() + BACKUP_EXT).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
