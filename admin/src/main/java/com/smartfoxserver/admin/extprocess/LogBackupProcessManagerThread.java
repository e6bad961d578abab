/*
 * Runs a log backup in a separate Java process and reports the outcome back to the request
 * handler. The constructor stores the request data and starts the thread itself, so run begins as
 * soon as the object exists. run builds the command line and launches the backup jar with the
 * backup type, source path, target path and a folder-zip flag. It reads the child's merged output
 * to the end, then waits for the exit code and maps it to an error or warning message. Each run
 * finishes with exactly one call: onBackupCompleted, with a possibly null warning, or
 * onBackupFailed.
 */
package com.smartfoxserver.admin.extprocess;

import com.smartfoxserver.admin.handlers.requests.LogViewerModuleReqHandler;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.extensions.ExtensionLogLevel;
import com.smartfoxserver.util.extprocess.ProcessManagerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread class used for running the Logs Backup process in parallel to the main process of AdminTool.
 */
public class LogBackupProcessManagerThread extends ProcessManagerThread
{
	private LogViewerModuleReqHandler reqHandler;
	private User requester;
	private String backupType, sourcePath, targetPath;
	/**
	 * Every trace message from this thread is logged at DEBUG.
	 */
	private ExtensionLogLevel logLevel = ExtensionLogLevel.DEBUG;
	
	public LogBackupProcessManagerThread(LogViewerModuleReqHandler reqHandler, User requester, String backupType, String sourcePath, String targetPath)
	{
		super("LogBackupThread");
		
		this.reqHandler = reqHandler;
		this.requester = requester;
		this.backupType = backupType;
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		
		// Fields are assigned before start, so run sees them all.
		start();
	}
	
	@Override
	public void run()
	{
		reqHandler.trace(logLevel, "Launching external log backup process");
		
		String error = null;
		String warning = null;
		// The command comes from the superclass; null is treated as an unsupported operating
		// system.
		String command = getCommandString();
		
		if (command != null)
		{
			List<String> arguments = new ArrayList<String>();
			
			arguments.add(command);
			arguments.add("-jar");
			arguments.add("lib/logs-backup-app.jar");
			arguments.add(backupType);
			arguments.add(sourcePath);
			arguments.add(targetPath);
			
			// The flag is "true" only when backupType is exactly "SFS3_Logs", otherwise "false".
			Boolean isFolderZip = "SFS3_Logs".equals(backupType);
			arguments.add(isFolderZip.toString());
			
			ProcessBuilder pb = new ProcessBuilder(arguments);
			// Merging stderr into stdout lets the single reader below drain both, so the child
			// cannot stall on a full error pipe.
			pb.redirectErrorStream(true);
			
			try
			{
				Process p = pb.start();
				
				try (InputStream inStream = p.getInputStream();
					 BufferedReader reader = new BufferedReader(new InputStreamReader(inStream)) )				
				{
					String line = null;
					String output = "";
					
					// Lines are joined with "\n" and no trailing newline; for example, lines A and
					// B give "A\nB".
					while ((line = reader.readLine()) != null)
					{
						if (!output.equals(""))
							output += "\n";
						
						output += line;
					}
					
					reqHandler.trace(logLevel, "Log backup process output:\n" + output);
					
					// The call comes after the output reaches end of stream, so the child has
					// closed its output by then.
					int exitCode = p.waitFor();
					
					// Codes 10 and 20 and unknown codes set error. Code 30 sets only warning, so
					// it still takes the completed path.
					if (exitCode != 0)
					{
						// Exit codes returned by the logs-backup-app process
						if (exitCode == 10)
							error = "Unable to complete log backup process because a FileNotFoundException was thrown; please check the SmartFoxServer log for more details";
						else if (exitCode == 20)
							error = "Unable to complete log backup process because an IOException was thrown; please check the SmartFoxServer log for more details";
						else if (exitCode == 30)
							warning = "Backup process completed even if one or more errors occurred; please check the SmartFoxServer log for more details";
						else
							error = "Unable to complete log backup process because it exited with code " + exitCode + "; please check the SmartFoxServer log for more details";
					}
				}
				
				// IOException thrown by reader
				catch (IOException e)
				{
					error = "Unable to complete log backup process due to the following error.\n" + e.getMessage();
				}
			}
			
			// IOException thrown by builder
			catch (IOException e)
			{
				error = "Unable to start external process: " + e.getMessage();
			}
			
			// Any exception thrown
			catch (Throwable t)
			{
				// Catches anything else, such as InterruptedException from waitFor.
				error = "Unexpected error: " + t.getMessage();
			}
		}
		else
			error = "Unable to complete log backup process because the Operating System is not supported";
		
		// Success is decided only by error being null; a warning alone does not count as failure.
		if (error == null)
		{
			reqHandler.trace(logLevel, "Log backup process completed");
			reqHandler.onBackupCompleted(requester, warning);
		}
		else
		{
			reqHandler.trace(logLevel, "Log backup process failed. " + error);
			reqHandler.onBackupFailed(requester, error);
		}
	}
}
