// Stand-in for the host server's settings: the remote admin tool's access rules and administrators (in config/server.xml).
package com.smartfoxserver.config;

import com.smartfoxserver.util.SHA256;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class RemoteAdminSettings
{
	public boolean useEncryption = false;
	public int adminTcpPort = -1;
	public List<String> allowedRemoteAddresses = new ArrayList<>();
	public boolean hashPasswords = false;
	public List<AdminUser> administrators = new ArrayList<>();
	
	public List<AdminUser> getAdministrators()
	{
		return administrators;
	}
	
	/**
	 * With hashPasswords on, replaces each password not yet hashed by its SHA-256 hex, so saving twice hashes once.
	 */
	public void hashPasswords() throws NoSuchAlgorithmException
	{
		if (!hashPasswords)
			return;
		
		SHA256 sha = SHA256.newInstance();
		
		for (AdminUser admin : administrators)
		{
			if (admin.password != null && !admin.password.matches("[0-9a-f]{64}"))
				admin.password = sha.getHash(admin.password);
		}
	}
}
