/*
 * Manages the JVM options and classpath kept in the server's two vmoptions files, plus a few
 * read-only server facts for the admin tool. loadVMOptionsFile parses the service file into an
 * options list and a classpath list. The setters replace either list and mark it changed.
 * saveVMOptions rebuilds both files from a template, but only when something changed. Load, save
 * and the setters lock on this instance. The getters return the stored lists directly.
 */
package com.smartfoxserver.admin.helper;

import com.smartfoxserver.admin.AdminExtension;
import com.smartfoxserver.admin.configurator.SettingUpdateException;
import com.smartfoxserver.admin.handlers.requests.ServerConfigModuleReqHandler;
import com.smartfoxserver.util.GeoLocationUtil;
import com.smartfoxserver.util.IAdminHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ServerAdminHelper implements IAdminHelper
{
	private static final String VM_OPTIONS_TEMPLATE = "config/templates/vmoptions.txt";
	private static final String VM_OPTIONS_FILENAME_1 = "sfs3-service.vmoptions";
	private static final String VM_OPTIONS_FILENAME_2 = "sfs3-standalone.vmoptions";
	private static final String BACKUP_EXTENSION = ".backup";
	/**
	 * Lines with this prefix hold classpath entries joined by the separator below; every other
	 * line is a plain option.
	 */
	private static final String VM_CLASSPATH_PARAM = "-classpath/p ";
	private static final String VM_CLASSPATH_SEPARATOR = ":";
	
	private ServerConfigModuleReqHandler serverConfigModuleHandler;
	
	private List<String> vmOptions;
	private List<String> vmClasspath;
	private boolean vmSettingsUpdated; 
	
	public ServerAdminHelper(ServerConfigModuleReqHandler serverConfigModuleHandler)
	{
		this.serverConfigModuleHandler = serverConfigModuleHandler;
	}
		
	public void loadVMOptionsFile() throws IOException
	{
		// Load, save and the setters below lock on this instance.
		synchronized(this)
		{
			vmOptions = new ArrayList<String>();
			vmClasspath = new ArrayList<String>();
			
			try
			{
				// Only the service file is read, and on save the standalone file gets the same
				// content.
				File file = new File(VM_OPTIONS_FILENAME_1);
				List<String> fileLines = FileUtils.readLines(file, StandardCharsets.UTF_8);
				
				for (String line : fileLines)
				{
					String param = line.trim();
					
					// Blank and "#" lines are dropped here, and save starts again from the
					// template, so comments in the file are not carried over.
					if (param.equals("") || param.startsWith("#"))
						continue;
					
					if (param.startsWith(VM_CLASSPATH_PARAM))
					{
						String pathString = param.substring(VM_CLASSPATH_PARAM.length());
						// "-classpath/p a.jar:b.jar" yields [a.jar, b.jar], and StringUtils.split
						// skips empty tokens, so "a.jar::b.jar" gives the same result.
						List<String> pathList = Arrays.asList(StringUtils.split(pathString, VM_CLASSPATH_SEPARATOR));
						vmClasspath.addAll(pathList);
					}
					
					else
						vmOptions.add(param);
				}
			}
			
			// A file that can't be read fails the load, so empty lists are never shown and saved
			catch (IOException ex)
			{
				throw ex;
			}
		}
	}
	
	public void saveVMOptions(boolean doBackup) throws SettingUpdateException
	{
		synchronized(this)
		{
			// Returns without writing anything when no setter has run since the last save.
			if (!vmSettingsUpdated)
				return;
			
			try
			{
				File template = new File(VM_OPTIONS_TEMPLATE);
				List<String> fileLines = FileUtils.readLines(template, StandardCharsets.UTF_8);
				
				// The rebuilt file is the template lines, then one joined classpath line, then
				// each option, so [a.jar, b.jar] is written as "-classpath/p a.jar:b.jar".
				if (vmClasspath.size() > 0)
					fileLines.add(VM_CLASSPATH_PARAM + StringUtils.join(vmClasspath, VM_CLASSPATH_SEPARATOR));
				
				if (vmOptions.size() > 0)
					fileLines.addAll(vmOptions);
				
				File file1 = new File(VM_OPTIONS_FILENAME_1);
				File file2 = new File(VM_OPTIONS_FILENAME_2);
				
				// Backups are copied before either file is overwritten, and only for files that
				// already exist.
				if (doBackup && file1.exists())
					FileUtils.copyFile(file1, new File(VM_OPTIONS_FILENAME_1 + BACKUP_EXTENSION));
					
				if (doBackup && file2.exists())
					FileUtils.copyFile(file2, new File(VM_OPTIONS_FILENAME_2 + BACKUP_EXTENSION));
				
				FileUtils.writeLines(file1, fileLines);
				FileUtils.writeLines(file2, fileLines);
			}
			
			catch (IOException ex)
			{
				// The changed flag is left set here, so a later save tries again.
				throw new SettingUpdateException(ex.getMessage());
			}
			
			// Cleared only after both files have been written.
			vmSettingsUpdated = false;
		}
	}
	
	/* Returns a comma separated list of available ip addresses */
	public String getAvailableSocketAddresses()
	{
		HashSet<String> availableIP4s = new HashSet<String>();
		HashSet<String> availableIP6s = new HashSet<String>();
		
		try
		{
			Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
			
			while(list.hasMoreElements())
			{
				NetworkInterface iFace = list.nextElement();
				Enumeration<InetAddress> addresses = iFace.getInetAddresses();
				
				while (addresses.hasMoreElements())
				{
					String address = addresses.nextElement().getHostAddress();
				
					// A colon marks IPv6 text form, and no IPv4 dotted address contains one.
					if (address.indexOf(":") == -1)
						availableIP4s.add(address);
					else
						availableIP6s.add(address);
				}
			}
		}
		
		catch(SocketException ex)
		{
			// If interfaces can't be listed, the result still holds the two wildcard addresses
			// below.
			;
		}
		
		/* Add generic "any" available interface */
		availableIP4s.add("0.0.0.0");
		availableIP6s.add("::");
		
		/* Create the definitive list */
		List<String> availableIPs = new ArrayList<String>();
		
		/* IPv6 is added first */
		availableIPs.addAll(availableIP6s);
		// Sets drop duplicate addresses, but their order is unspecified, so only the
		// IPv6-then-IPv4 grouping is fixed here.
		availableIPs.addAll(availableIP4s);
		
		/* Reverse the order */
		Collections.reverse(availableIPs);
		
		return StringUtils.join(availableIPs, ",");
	}
	
	public String getAllModules()
	{
		// Assumes the handler's parent extension is an AdminExtension; otherwise the cast throws.
		List<String> modules = ((AdminExtension) serverConfigModuleHandler.getParentExtension()).getModuleIDs();
		return StringUtils.join(modules, ",");
	}

	public List<String> getVmOptions()
	{
		return vmOptions;
	}
	
	public List<String> getVmClasspath()
	{
		return vmClasspath;
	}
	
	public synchronized void setVmOptions(List<String> list)
	{
		vmOptions = new ArrayList<String>();
		
		for (int i = 0; i < list.size(); i++)
		{
			String opt = list.get(i).trim();
			
			// A missing dash is added, so "Xmx2g" becomes "-Xmx2g" and "-Xms1g" is kept as it is.
			if (!opt.startsWith("-"))
				opt = "-" + opt;
			
			vmOptions.add(opt);
		}
		
		vmSettingsUpdated = true;
	}
	
	public synchronized void setVmClasspath(List<String> list)
	{
		vmClasspath = new ArrayList<String>();
		
		for (int i = 0; i < list.size(); i++)
		{
			vmClasspath.add(list.get(i).trim());
		}
		
		vmSettingsUpdated = true;
	}
	
	public String getGeoDbRelease()
	{
		File db = GeoLocationUtil.getInstance().getDbFile();
		// Returns the database file name, or a message when there is no file.
		return (db == null ? "Database not found" : db.getName());
	}
}
