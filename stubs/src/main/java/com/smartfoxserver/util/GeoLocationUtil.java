// Stand-in for the host server's geolocation lookup: reads the newest database file in data/geolocation/,
// a text file whose lines are "<cidr> <ISO code> <country name>" ('#' starts a comment line).
package com.smartfoxserver.util;

import com.smartfoxserver.bitswarm.core.security.IPV4Range;
import com.smartfoxserver.bitswarm.util.IPUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GeoLocationUtil
{
	private static final String DB_FOLDER = "data/geolocation/";
	private static final GeoLocationUtil instance = new GeoLocationUtil();

	private volatile File dbFile;
	private volatile List<Map.Entry<IPV4Range, Country>> ranges = List.of();

	public static GeoLocationUtil getInstance()
	{
		return instance;
	}

	// Loads the most recently written file of the folder (the newest release); without one no address is located
	public synchronized void init() throws IOException
	{
		File[] files = new File(DB_FOLDER).listFiles(f -> f.isFile() && !f.getName().startsWith("."));
		File newest = null;

		if (files != null && files.length > 0)
		{
			newest = List.of(files).stream()
				.max(Comparator.comparingLong(File::lastModified).thenComparing(File::getName))
				.get();
		}

		List<Map.Entry<IPV4Range, Country>> loaded = new ArrayList<>();

		if (newest != null)
		{
			for (String line : Files.readAllLines(newest.toPath(), StandardCharsets.UTF_8))
			{
				line = line.trim();

				if (line.isEmpty() || line.startsWith("#"))
					continue;

				String[] parts = line.split("\\s+", 3);

				try
				{
					if (parts.length < 3)
						throw new IllegalArgumentException();

					loaded.add(Map.entry(new IPV4Range(parts[0]), new Country(parts[1], parts[2])));
				}
				catch (IllegalArgumentException e)
				{
					throw new IOException("Invalid line in geolocation database " + newest.getName() + ": " + line);
				}
			}
		}

		ranges = loaded;
		dbFile = newest;
	}

	public File getDbFile()
	{
		return dbFile;
	}

	// The country of the first range holding the address, or null
	public Country locateIP(String ip)
	{
		for (Map.Entry<IPV4Range, Country> entry : ranges)
		{
			if (IPUtil.isInRange(ip, entry.getKey()))
				return entry.getValue();
		}

		return null;
	}
}
