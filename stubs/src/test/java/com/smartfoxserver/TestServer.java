package com.smartfoxserver;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Boots the stand-in server on a fresh copy of the server folder (the tests' working folder) and
 * plays client actions the way the start reads them, returning what was printed.
 */
public final class TestServer
{
	private TestServer()
	{
	}

	public static SmartFoxServer boot() throws Exception
	{
		SmartFoxServer sfs = SmartFoxServer.getInstance();
		if (sfs.isStarted())
			sfs.halt();

		File here = new File(".").getCanonicalFile();
		FileUtils.cleanDirectory(here);
		FileUtils.copyDirectory(new File(System.getProperty("server.source")), here);
		sfs.setOutput(new PrintStream(OutputStream.nullOutputStream()));
		sfs.start();
		sfs.getOutput().clear();
		return sfs;
	}

	/** Plays the actions and returns the lines they printed. */
	public static List<String> play(String... actions)
	{
		List<String> output = SmartFoxServer.getInstance().getOutput();
		output.clear();
		for (String action : actions)
			Main.perform(action);

		return new ArrayList<>(output);
	}

	/** The first printed line that starts with the prefix, or null. */
	public static String find(List<String> lines, String prefix)
	{
		return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse(null);
	}
}
