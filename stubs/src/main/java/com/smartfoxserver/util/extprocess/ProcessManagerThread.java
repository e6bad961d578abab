// Stand-in for the host server's base thread for external processes: gives subclasses the command that starts a Java process.
package com.smartfoxserver.util.extprocess;

import java.io.File;

public class ProcessManagerThread extends Thread
{
	public ProcessManagerThread(String name)
	{
		super(name);
	}

	// The Java launcher of the running JVM, or null when it cannot be found
	public String getCommandString()
	{
		String launcher = System.getProperty("os.name").toLowerCase().startsWith("windows") ? "java.exe" : "java";
		File command = new File(System.getProperty("java.home"), "bin" + File.separator + launcher);

		return command.isFile() ? command.getAbsolutePath() : null;
	}
}
