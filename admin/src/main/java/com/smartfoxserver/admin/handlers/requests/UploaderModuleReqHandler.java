/*
 * Serves the file manager module of the web admin panel for the extensions and www folders: it
 * lists files, creates folders, deletes files and folders, receives uploads and reloads zone
 * extensions by name. While the module lock is active, every admin command gets a lock response
 * and nothing else. Create, delete and upload first pass their target through isPathValid, which
 * checks that the path sits under the root chosen by type. Successful changes are broadcast to
 * every module user with the acting user's name, and errors go back to the requester only.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.admin.utils.FileListUtil;
import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;
import com.smartfoxserver.extensions.ISFSExtension;
import com.smartfoxserver.util.UploadedFile;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Handles all the file manager and file uploading requests that are sent from the Uploader module in the Web Admin panel
 */
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
@MultiHandler
public class UploaderModuleReqHandler extends BaseAdminModuleReqHandler implements IFileManagerModuleReqHandler 
{
	/**
	 * Module identifier returned to the client on init and passed to the base class together with
	 * the command prefix.
	 */
	public static final String MODULE_ID = "Uploader";
	private static final String COMMANDS_PREFIX = "uploader";
	
	// Request IDs
	private final String REQ_INIT 				= "init";
	private final String REQ_GET_FILES 			= "getFiles";
	private final String REQ_CREATE_FOLDER 		= "createFolder";
	private final String REQ_DELETE_FILE 		= "deleteFile";
	private final String REQ_RELOAD_EXTENSION 	= "reloadExt";
	
	// Response IDs
	private final String RESP_LOCKED			= "lock";
	private final String RESP_INIT				= "init";
	private final String RESP_FILES				= "files";
	private final String RESP_FILE_ADDED 		= "fileAdded";
	private final String RESP_FILE_DELETED 		= "fileDeleted";
	private final String RESP_ERROR				= "error";
	
	// Constants
	private static final String TYPE_EXTENSION 	= "ext";
	private static final String TYPE_SERVLET 	= "srv";
	private static final String SERVLETS_FOLDER_NAME 	= "www";
	
	
	private final FileListUtil fileListUtil = new FileListUtil();
	
	
	public UploaderModuleReqHandler() 
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		String cmd = params.getString("__[[REQUEST_ID]]__");
		// A single output object is shared by whichever branch runs, and the lock response is sent
		// with it still empty.
		ISFSObject outParams = new SFSObject();
		ISFSObject extensions, servlets;
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

		// This check runs before any command is dispatched, so while the lock is active even init
		// is answered with the lock response.
		if (isModuleLocked())
		{
			// Security check: module usage is prevented while the lock file exists
			trace(ExtensionLogLevel.WARN, "Module access prevented; remove file config/UploadsLock.txt to allow module usage");
			sendResponse(RESP_LOCKED, outParams, sender);
			return;
		}
		
		// INIT CMD
		if (cmd.equals(REQ_INIT))
		{
			// Gives the client the shared-extension folder name and the server's path separator so
			// it can build paths that isPathValid will accept.
			outParams.putString("extShared", "_shared");
			outParams.putString("sep", File.separator);
			outParams.putString("modId", MODULE_ID);
			sendResponse(RESP_INIT, outParams, sender);
		}
		// GET FILES CMD
		else if (cmd.equals(REQ_GET_FILES))
		{	
			// A null type returns both lists, while ext or srv returns only the matching one.
			String type = params.getString("type");
			
			// Get Extensions file list	&	type-based filtering
			if (type == null || type.equals(TYPE_EXTENSION))
			{
				File mainExtFolder = new File("extensions");
				extensions = fileListUtil.listFiles(mainExtFolder);
				outParams.putSFSObject("extensions", extensions);
			}
			
			// Get Servlets file list & type-based filtering
			if (type == null || type.equals(TYPE_SERVLET))
			{
				File mainSrvltFolder = new File(SERVLETS_FOLDER_NAME);
				servlets = fileListUtil.listFiles(mainSrvltFolder);
				outParams.putSFSObject("servlets", servlets);
			}
			
			sendResponse(RESP_FILES, outParams, sender);
		}
		// CREATE FOLDER CMD
		if (cmd.equals(REQ_CREATE_FOLDER))
		{
			String type = params.getString("type");
			String newFolderPath = params.getString("folder");
			
			// Validation happens before any File is built, so rejected paths never touch the disk.
			if (!isPathValid(type, newFolderPath))
			{
				sendUnexpectedError("Unable to create target folder: invalid name or path", sender);
				return;
			}
			
			try
			{
				File newfolder = new File(newFolderPath);
				
				// Create folder
				synchronized(this)
				{
					if (newfolder.exists())
						throw new IOException("a " + (newfolder.isDirectory() ? "folder" : "file") + " with the same name already exists") ;
							
					// mkdir creates a single level only, so a missing parent makes this fail.
					if (!newfolder.mkdir())
						throw new IOException("the folder could not be created");
				}
				
				// The broadcast includes the new folder's listing and its parent path, so clients
				// can place it in their tree.
				sendFileAddedNotification(outParams, newfolder, type, false, sender.getName());
			}
			catch (Exception e)
			{
				String msg = "Unable to create folder; " + e.getMessage() + ".";
				sendFileActionError(msg, sender);
			}
		}
		// DELETE FILE CMD
		if (cmd.equals(REQ_DELETE_FILE))
		{
			String type = params.getString("type");
			String delFilePath = params.getString("file");
			
			if (!isPathValid(type, delFilePath))
			{
				sendUnexpectedError("Unable to delete file: invalid name or path", sender);
				return;
			}
			
			try
			{				
				synchronized(this)
				{
					File file = new File(delFilePath);
					
					// A path that does not exist is treated as success, and the deletion is still
					// broadcast.
					if (file.exists())
					{
						// Directories are removed recursively, while plain files go through
						// File.delete, whose false result is turned into an error.
						if (file.isDirectory())
							FileUtils.deleteDirectory(file);
						else if (!file.delete())
							throw new IOException("the file could not be deleted");
					}
				}
				
				// Send broadcast notification
				outParams.putString("type", type);
				outParams.putString("file", delFilePath);
				outParams.putString("user", sender.getName());
				sendResponse(RESP_FILE_DELETED, outParams, getModuleUsers());
			}
			catch (Exception e)
			{
				String msg = "Unable to delete file; " + e.getMessage() + ".";
				sendFileActionError(msg, sender);
			}
		}
		// RELOAD EXTENSION CMD
		if (cmd.equals(REQ_RELOAD_EXTENSION))
		{
			String extName = params.getString("extension");
			// Every zone whose extension has a matching name is reloaded, and no response is sent
			// for this command.
			List<Zone> zones = sfs.getZoneManager().getZoneList();
			
			for(Zone zone : zones)
			{
				ISFSExtension extension = zone.getExtension();
				
				if (extension != null)
				{
					if (extension.getName().equals(extName))
						sfs.getExtensionManager().reloadExtension(extension);
				}
			}
		}
	}

	/**
	 * Used for both created folders and uploaded files; isUpload lets clients tell the two apart
	 * in the shared fileAdded response.
	 */
	private void sendFileAddedNotification(ISFSObject outParams, File file, String type, boolean isUpload, String userName)
	{
		outParams.putString("type", type);
		outParams.putSFSObject("file", fileListUtil.listFiles(file));
		outParams.putString("parent", file.getParent());
		outParams.putBool("isUpload", isUpload);
		outParams.putString("user", userName);
		sendResponse(RESP_FILE_ADDED, outParams, getModuleUsers());
	}	
	
	@Override
	public void onFilesUploaded(User uploader, List<UploadedFile> uploadedFiles, Map<String, String> httpParams)
	{
		String targetPath = httpParams.get("__target");
		String type = httpParams.get("__type");
		
		// Rejected uploads are only logged, and the temp files are not deleted on these early
		// returns.
		if (targetPath == null)
		{
			trace(ExtensionLogLevel.ERROR, "File uploading attempted to null target folder");
			return;
		}
		
		if (!isPathValid(type, targetPath))
		{
			trace(ExtensionLogLevel.ERROR, "File uploading attempted to invalid target folder '" + targetPath + "'");
			return;
		}
		
		// Each file is handled on its own: one failed copy sends an error and the loop goes on to
		// the next file.
		for(UploadedFile uf : uploadedFiles)
		{
			File tempFile = new File(uf.getTempFilePath());
			
			try
			{
				// The lock is checked again for each file, so a lock that appears mid-upload stops
				// the remaining files.
				if (!isModuleLocked())
				{
					// Move Temp file to the target folder (file name only, no path components)
					File targetFile = new File(targetPath + File.separator + new File(uf.getOriginalName()).getName());
					FileUtils.copyFile(tempFile, targetFile);
					
					// Send notification
					sendFileAddedNotification(new SFSObject(), targetFile, type, true, uploader.getName());
				}
				else
				{
					trace(ExtensionLogLevel.WARN, "File upload prevented; remove file config/UploadsLock.txt to enable uploads");
				}
			}
			catch (IOException e)
			{
				String msg = "Unable to move uploaded file '" + uf.getOriginalName() + "' to the target folder; " + e.getMessage() + ".";
				sendFileActionError(msg, uploader);
			}
			finally
			{
				// Temp files are deleted after each attempt, whether it succeeded, failed or was
				// blocked by the lock.
				FileUtils.deleteQuietly(tempFile);
			}
		}
	}
	
	/**
	 * Sends the error response to the given user only, after logging it.
	 */
	private void sendFileActionError(String errorMsg, User recipient)
	{
		trace(ExtensionLogLevel.ERROR, errorMsg);
		
		ISFSObject outParams = new SFSObject();
		outParams.putString("error", errorMsg);
		sendResponse(RESP_ERROR, outParams, recipient);
	}

	/**
	 * Accepts a path when it starts with the root chosen by type and has no parent-directory step.
	 * Examples are extensions/MyExt with type ext, or one that starts with www for any other type.
	 * Something like extensions/../config is rejected because it contains ../, and a path ending
	 * in .. is rejected as well. A null type throws at the equals call.
	 */
	private boolean isPathValid(String type, String path)
	{
		String expectedRoot = type.equals(TYPE_EXTENSION) ? "extensions" + File.separator : SERVLETS_FOLDER_NAME;
		
		if (path.startsWith(expectedRoot) && !path.contains(".." + File.separator) && !path.endsWith(".."))
			return true;
		
		return false;
	}
}
