// Stand-in for the host server's SHA-256 helper: hashes a text into lowercase hex.
package com.smartfoxserver.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class SHA256
{
	private final MessageDigest digest;
	
	private SHA256(MessageDigest digest)
	{
		this.digest = digest;
	}
	
	public static SHA256 newInstance() throws NoSuchAlgorithmException
	{
		return new SHA256(MessageDigest.getInstance("SHA-256"));
	}
	
	public String getHash(String text)
	{
		return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
