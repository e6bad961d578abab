// Stand-in for the host server's words filter of a zone: the expressions listed in the zone's words file, one a line.
package com.smartfoxserver.util;

import com.smartfoxserver.config.ZoneSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class WordFilter
{
	private final Logger log = LoggerFactory.getLogger(WordFilter.class);
	private final ZoneSettings.WordsFilterSettings settings;
	private volatile List<String> expressions = List.of();

	public WordFilter(ZoneSettings.WordsFilterSettings settings)
	{
		this.settings = settings;
		loadExpressionList();
	}

	// (Re)reads the words file the settings name now; with no readable file the list is empty
	public void loadExpressionList()
	{
		// No words file set: nothing to read
		if (settings.wordsFile.isBlank())
		{
			expressions = List.of();
			return;
		}

		try
		{
			expressions = Files.readAllLines(new File(settings.wordsFile).toPath(), StandardCharsets.UTF_8).stream().map(String::trim).filter(l -> !l.isEmpty()).toList();
		}
		catch (IOException e)
		{
			expressions = List.of();
			log.warn("Unable to read the words file '" + settings.wordsFile + "': " + e);
		}
	}
}
