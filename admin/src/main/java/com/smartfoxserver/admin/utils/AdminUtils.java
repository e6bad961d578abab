package com.smartfoxserver.admin.utils;

import com.smartfoxserver.admin.services.ServiceProvider;
import com.smartfoxserver.config.AdminUser;
import com.smartfoxserver.entities.User;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AdminUtils
{
	private AdminUtils()
	{
	}

	/**
	 * The administrator with this login name in the remote admin settings, or null.
	 */
	public static AdminUser getAdminByName(String name)
	{
		for (AdminUser admin : ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings().getAdministrators())
		{
			if (admin.login.equals(name))
				return admin;
		}

		return null;
	}

	/**
	 * Decrypts a secret the admin tool sent (AES/CBC/PKCS5Padding with the given IV), keyed by the SHA-256 of
	 * that administrator's password; with hashed passwords the settings hold that hash as hex. A wrong password
	 * ends in BadPaddingException.
	 */
	public static String decodePassword(User user, byte[] iv, byte[] encrypted) throws GeneralSecurityException
	{
		String password = getAdminByName(user.getName()).password;
		byte[] key = ServiceProvider.getInstance().getRemoteAdminConfigAccessor().getRemoteAdminSettings().hashPasswords
				? HexFormat.of().parseHex(password) : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

		return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
	}
}
