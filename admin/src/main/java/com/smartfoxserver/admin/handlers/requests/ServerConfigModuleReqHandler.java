/*
 * Serves the server configuration screen of the web admin panel: it reads and writes server
 * settings, refreshes the geolocation database and installs an uploaded SSL keystore. The
 * constructor registers value analyzers and named settings objects with an expression binding
 * engine. A config request evaluates a cached descriptor against those objects to build the JSON
 * that is sent to the client. An update request pushes client values back into the same settings
 * objects, hashes admin passwords and then saves the XML and VM options files. Changes that
 * succeed are broadcast to every user of the module, while failures go only to the requester.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.admin.binding.ExpressionBindingEngine;
import com.smartfoxserver.admin.binding.IExpressionBinder;
import com.smartfoxserver.admin.binding.analyzer.BasicValueAnalyzer;
import com.smartfoxserver.admin.binding.analyzer.EnumToStringAnalyzer;
import com.smartfoxserver.admin.binding.analyzer.ExpressionException;
import com.smartfoxserver.admin.binding.analyzer.ListAnalyzer;
import com.smartfoxserver.admin.binding.analyzer.ListToStringAnalyzer;
import com.smartfoxserver.admin.configurator.SettingUpdateException;
import com.smartfoxserver.admin.configurator.SettingsUpdater;
import com.smartfoxserver.admin.helper.ServerAdminHelper;
import com.smartfoxserver.admin.utils.AdminUtils;
import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.config.ServerSettings;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;
import com.smartfoxserver.util.GeoLocationUtil;
import com.smartfoxserver.util.JSONUtil;
import com.smartfoxserver.util.UploadedFile;
import com.smartfoxserver.util.tomcat.TomcatSettingsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all the server xml configuration requests that are sent by the Web Admin Server Configurator module 
 */
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
@MultiHandler
public class ServerConfigModuleReqHandler extends BaseAdminModuleReqHandler implements IFileManagerModuleReqHandler {
	
	/**
	 * Module identifier returned to the client on init and passed to the base class together with
	 * the command prefix.
	 */
	public static final String MODULE_ID = "ServerConfigurator";
	private static final String COMMANDS_PREFIX = "serverConfig";
	
	// Request IDs
	private final String REQ_INIT 				= "init";
	private final String REQ_GET_CONFIG 		= "getConfig";
	private final String REQ_UPDATE_CONFIG 		= "updConfig";
	private final String REQ_UPDATE_GEO_DB 		= "updGeoDb";
	
	// Response IDs
	private final String RESP_INIT				= "init";
	private final String RESP_CONFIG			= "config";
	private final String RESP_CONFIG_UPDATE_CONFIRM = "configUpdate";
	private final String RESP_SSL_UPLOAD_ERROR	= "sslUploadError";
	private final String RESP_SSL_UPLOAD_CONFIRM = "sslUpload";
	private final String RESP_UPDATE_GEO_DB		= "geoDbUpdate";
	
	
	/**
	 * Relative to the server working directory; the config request reads config_server.txt from
	 * here.
	 */
	private final String DESCRIPTORS_FOLDER 	= "config/admin/descriptors/";
	private final String TOMCAT_KEYSTORE_PATH 	= "config/keystore.jks";
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Descriptor text with its comments stripped, loaded on the first config request and reused
	 * after that; it is null until then.
	 */
	private String configDescriptor;
	/**
	 * Evaluates descriptor expressions against the analyzers and object instances that the
	 * constructor registers.
	 */
	private IExpressionBinder bindingEngine;

	private SettingsUpdater settingsUpdater;
	/**
	 * The same helper instance is placed in the server settings and bound under the name
	 * adminHelper, so descriptor expressions and the rest of the server share its VM options
	 * state.
	 */
	private ServerAdminHelper serverAdminHelper = new ServerAdminHelper(this);
	
	public ServerConfigModuleReqHandler() 
	{
		// Both the sfs field and the prefix routing come from the base class, so this call must
		// run before sfs is used below.
		super(COMMANDS_PREFIX, MODULE_ID);

		// Setup Admin Helper
		sfs.getConfigurator().getServerSettings().adminHelper = serverAdminHelper;

		// Setup binding engine
		bindingEngine = new ExpressionBindingEngine();
		// The analyzer names registered here are the keys a descriptor uses to choose how each
		// value is turned into JSON.
		bindingEngine.addAnalyzer("BasicValue", new BasicValueAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("List", new ListAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("ListToString", new ListToStringAnalyzer(bindingEngine));
		bindingEngine.addAnalyzer("EnumToString", new EnumToStringAnalyzer(bindingEngine));
		
		// Each name becomes an object that descriptor expressions can reach, taken from the server
		// settings as they are at construction time.
		bindingEngine.addObjectInstance("serverSettings",		sfs.getConfigurator().getServerSettings());
		bindingEngine.addObjectInstance("ipFilter",				sfs.getConfigurator().getServerSettings().ipFilter);
		bindingEngine.addObjectInstance("bannedUserManager",	sfs.getConfigurator().getServerSettings().bannedUserManager);
		bindingEngine.addObjectInstance("remoteAdmin",			sfs.getConfigurator().getServerSettings().remoteAdmin);
		bindingEngine.addObjectInstance("mailer",				sfs.getConfigurator().getServerSettings().mailer);
		bindingEngine.addObjectInstance("webServer",			sfs.getConfigurator().getServerSettings().webServer);
		bindingEngine.addObjectInstance("analytics",			sfs.getConfigurator().getServerSettings().analytics);
		bindingEngine.addObjectInstance("audio",				sfs.getConfigurator().getServerSettings().audio);
		bindingEngine.addObjectInstance("hsqlDB",				sfs.getConfigurator().getServerSettings().hsqlDB);
		bindingEngine.addObjectInstance("externalDB",			sfs.getConfigurator().getServerSettings().externalDB);
		bindingEngine.addObjectInstance("geolocationDB",		sfs.getConfigurator().getServerSettings().geolocationDB);
		bindingEngine.addObjectInstance("adminHelper",			serverAdminHelper);

		settingsUpdater = new SettingsUpdater();
	}
	
	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// A missing request id makes the equals calls below throw, because cmd would be null.
		String cmd = params.getString("__[[REQUEST_ID]]__");
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// INIT CMD
		if (cmd.equals(REQ_INIT))
		{
			ISFSObject outParams = new SFSObject();
			
			outParams.putString("modId", MODULE_ID);
			// The client is told whether the module lock is active; unlike the uploader module,
			// the lock does not block the config commands themselves.
			outParams.putBool("lock", isModuleLocked());
			
			sendResponse(RESP_INIT, outParams, sender);
		}
		// LOAD CONFIG CMD
		else if (cmd.equals(REQ_GET_CONFIG))
		{			
			try
			{
				// Synchronizing on the single handler instance means that concurrent first
				// requests read the descriptor file only once.
				synchronized(this)
				{
					if (configDescriptor == null)
						configDescriptor = JSONUtil.stripComments(FileUtils.readFileToString(new File(DESCRIPTORS_FOLDER + "config_server.txt"), StandardCharsets.UTF_8));
				}
				
				// Load VM Options file
				serverAdminHelper.loadVMOptionsFile();
				
				// The parse output is wrapped as {"settings":[...]}, so the descriptor must
				// evaluate to comma-separated JSON values for the wrapper to be valid JSON.
				String configData = "{" +
										"\"settings\":[" +		bindingEngine.parse(configDescriptor) +
									"]}";
				
				// The JSON is converted to an SFSObject so that it can travel through the normal
				// response channel.
				ISFSObject settings = SFSObject.newFromJsonData(configData);
				sendResponse(RESP_CONFIG, settings, sender);
			}
			catch (IOException err)
			{
				// Read errors are logged at extension level and the message is returned to the
				// requester only.
				trace(ExtensionLogLevel.ERROR, "Unable to load server configuration settings descriptor; the following error was reported: '" + err.getMessage() + "'");
				sendUnexpectedError(err.getMessage(), sender);
			}
			catch (ExpressionException err)
			{
				// Expression errors are logged together with their stack trace, and the raw
				// message goes back to the client.
				logger.warn("Unable to parse server configuration settings descriptor", err);
				sendUnexpectedError(err.getMessage(), sender);
			}
		}
		// UPDATE CONFIG CMD
		else if (cmd.equals(REQ_UPDATE_CONFIG))
		{
			// Client-edited values are written into the live settings objects before anything is
			// saved, so a failed save leaves memory already changed.
			ISFSArray settings = params.getSFSArray("settings");
			
			try
			{
				// Hashing runs after the update and before the save, so that passwords the client
				// has just set reach the config file in hashed form.
				settingsUpdater.update(sfs.getConfigurator().getServerSettings(), settings);
				
				// Hash the Admin Password, if required
				sfs.getConfigurator().getServerSettings().remoteAdmin.hashPasswords();
				
				// Save changes to config file
				saveXMLConfiguration(params.getBool("backup"));
				
				ISFSObject outParams = new SFSObject();
				// Only the editing user's name is broadcast, and the other module users see that a
				// change happened.
				outParams.putString("user", sender.getName());
				
				// Send broadcast notification
				sendResponse(RESP_CONFIG_UPDATE_CONFIRM, outParams, getModuleUsers());
			}
			catch (InvocationTargetException err)
			{
				// This exception is thrown by Java Method invocation
				// Report the error back to the client
				logger.warn("Unable to update server configuration settings", err);
				// Reflection wraps exceptions thrown by setters, so the message sent here is that
				// of the wrapper.
				sendUnexpectedError(err.getMessage(), sender);
			}
			catch (SettingUpdateException err)
			{
				// Report the error back to the client
				logger.warn("Unable to update server configuration settings", err);
				sendUnexpectedError(err.getMessage(), sender);
			}
			catch (IOException err)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + err.getMessage() + "'");
				// Either of the two files written by saveXMLConfiguration may fail here; the
				// in-memory settings keep the new values.
				sendUnexpectedError(err.getMessage(), sender);
			}
			catch (NoSuchAlgorithmException err)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file due to an issue during password hashing; the following error was reported: '" + err.getMessage() + "'");
				sendUnexpectedError(err.getMessage(), sender);
			}
		}
		// UPDATE GEO DB CMD
		else if (cmd.equals(REQ_UPDATE_GEO_DB))
		{
			ISFSObject outParams = new SFSObject();
			
			try
			{
				// The current file is captured before the download so it can be removed once the
				// new one is in use.
				File previousDbFile = GeoLocationUtil.getInstance().getDbFile();				
				// The new file is written and the geolocation utility is reinitialized before the
				// old file is deleted, which keeps a usable database on disk if either step
				// throws.
				String newDbName = downloadGeoLocationDB();
				GeoLocationUtil.getInstance().init();
				
				// Delete the previous file in case it's different from the downloaded one
				if (previousDbFile != null && !previousDbFile.getName().equals(newDbName))
					previousDbFile.delete();

				// On success every module user is notified with the new file name; on failure only
				// the requester receives success false and the error text.
				outParams.putBool("success", true);
				outParams.putString("user", sender.getName());
				outParams.putString("newDbName", newDbName); 
				
				// Send broadcast notification
				sendResponse(RESP_UPDATE_GEO_DB, outParams, getModuleUsers());
			}
			catch (IOException err)
			{
				outParams.putBool("success", false);				
				outParams.putString("error", err.getMessage()); 
				
				// Send error to requester
				sendResponse(RESP_UPDATE_GEO_DB, outParams, sender);
			}
		}		
	}

	/**
	 * Server settings are saved first; if that throws, the VM options file is not written.
	 */
	private void saveXMLConfiguration(Boolean doBackup) throws IOException, SettingUpdateException
	{
		sfs.getConfigurator().saveServerSettings(doBackup);
		serverAdminHelper.saveVMOptions(doBackup);
	}

	@Override
	public void onFilesUploaded(User uploader, List<UploadedFile> uploadedFiles, Map<String, String> httpParams)
	{
		// The keystore password arrives encrypted and Base64-encoded, together with its IV, in the
		// upload's HTTP parameters.
		String encodedPwd 	= httpParams.get("__password");
		String encodedIv 	= httpParams.get("__iv");

		// Only the first uploaded file is used as the keystore, and an empty list throws here,
		// outside the try block.
		UploadedFile uf = uploadedFiles.get(0);
		File sourceFile = new File(uf.getTempFilePath());
		
		try
		{
			// When the lock is active the upload is logged and dropped, and the uploader receives
			// no response.
			if (!isModuleLocked())
			{
				File targetFile = new File(TOMCAT_KEYSTORE_PATH);
				
				// Create backup copy if needed
				if (targetFile.exists())
				{
					// The existing keystore is copied to keystore.jks.bak before the password is
					// checked, so the backup is refreshed even if decoding later fails.
					File backupFile = new File(TOMCAT_KEYSTORE_PATH + ".bak");
					FileUtils.copyFile(targetFile, backupFile);
				}
				
				// The password is decoded first, so a wrong one leaves the live keystore in place
				byte[] encryptedPwd = Base64.getDecoder().decode(encodedPwd);
				byte[] iv = Base64.getDecoder().decode(encodedIv);
				String keystorePwd = AdminUtils.decodePassword(uploader, iv, encryptedPwd);
				
				// Save new keystore file
				FileUtils.copyFile(sourceFile, targetFile);
				
				// Update Tomcat settings
				new TomcatSettingsUtil().setSSLCertificate("../../config/keystore.jks", keystorePwd);
				
				ISFSObject outParams = new SFSObject();
				outParams.putString("user", uploader.getName());
				
				// Send broadcast notification
				sendResponse(RESP_SSL_UPLOAD_CONFIRM, outParams, getModuleUsers());
			}
			else
			{
				trace(ExtensionLogLevel.WARN, "SSL certificate keystore file upload prevented; remove file config/UploadsLock.txt to enable uploads");
			}
		}
		catch(BadPaddingException ex)
		{
			// Bad padding is thrown when the admin password provided is wrong
			String errorMsg = "Unable to complete SSL certificate file uploading due to wrong admin password";
			// This catch must stay ahead of the generic one, because BadPaddingException is also
			// an Exception and would otherwise get the generic message.
			sendSslUploadError(errorMsg, uploader);
			
			getParentExtension().getLogger().warn(ex.getMessage(), ex);
		}
		catch(Exception ex)
		{
			String errorMsg = "Unable to complete SSL certificate file uploading due to the following error: '" + ex.getMessage() + "'";
			sendSslUploadError(errorMsg, uploader);
			
			getParentExtension().getLogger().warn(ex.getMessage(), ex);
		}
		finally
		{
			// The temp upload is removed whatever the outcome, including when the module is
			// locked.
			FileUtils.deleteQuietly(sourceFile);
		}
	}

	/**
	 * Logs the error and sends it to the uploader only, not to the other module users.
	 */
	private void sendSslUploadError(String errorMsg, User recipient)
	{
		trace(ExtensionLogLevel.ERROR, errorMsg);
		ISFSObject outParams = new SFSObject();
		outParams.putString("error", errorMsg);
		sendResponse(RESP_SSL_UPLOAD_ERROR, outParams, recipient);
	}
	
	/**
	 * Builds the download URL from the settings by replacing the date placeholders with today's
	 * date. For example month 3 becomes 03 in place of <mm>. It then streams the gzipped response,
	 * decompressed, into data/geolocation and returns the name of the file written.
	 */
	private String downloadGeoLocationDB() throws IOException
	{		
		ServerSettings.GeoLocationDBSettings settings = sfs.getConfigurator().getServerSettings().geolocationDB;
		
		String path = settings.downloadPath;
		LocalDate today = LocalDate.now();
		String year = String.valueOf(today.getYear());
		String month = String.format("%02d", today.getMonthValue());
		String day = String.format("%02d", today.getDayOfMonth());
		
		path = path.replace("<yyyy>", year);
		path = path.replace("<mm>", month);
		path = path.replace("<dd>", day);
		
		// resolve treats path as relative to the domain root, so a path beginning with a slash
		// replaces any path given in the domain.
		URI uri = URI.create("https://" + settings.downloadDomain).resolve(path).normalize();
		
		HttpURLConnection connection = (HttpURLConnection)uri.toURL().openConnection();
		// Reading a header opens the connection, so the request is sent at this point.
		String contentDisposition = connection.getHeaderField("Content-Disposition");
		
		String outputFileName;
		
		if (contentDisposition != null && contentDisposition.contains("filename="))
		{
			// For a header of attachment; filename="geo.dat.gz", the text after filename= is
			// "geo.dat.gz" with quotes, and these are removed on the next line.
			outputFileName = contentDisposition.substring(contentDisposition.indexOf("filename=") +	"filename=".length());
			outputFileName = outputFileName.replaceAll("\"", "");
		}
		else
		{
			// When there is no usable header, the name is the last segment of the resolved path.
			outputFileName = path.substring(path.lastIndexOf('/') + 1);
		}
		
		// A .gz suffix is dropped because the content is decompressed before it is written, so
		// geo.dat.gz is saved as geo.dat.
		if (outputFileName.toLowerCase().endsWith(".gz"))
			outputFileName = outputFileName.substring(0, outputFileName.lastIndexOf("."));

		Path geoDbFolder = Path.of("data/geolocation/").normalize();
		Path outputPath = geoDbFolder.resolve(outputFileName).normalize();
		
		// A name such as ../x normalizes to data/x, which fails startsWith, and an empty name
		// resolves to the folder itself; both are rejected before any file is opened.
		if (!outputPath.startsWith(geoDbFolder) || outputPath.equals(geoDbFolder))
			throw new IOException("Download of the geolocation database failed; invalid file name '" + outputFileName + "'");
		
		String outputFilePath = outputPath.toString();
		
		try (InputStream inputStream = connection.getInputStream();
			GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
			FileOutputStream fileOutputStream = new FileOutputStream(outputFilePath))
		{
            // Data is copied in 4096-byte chunks until read returns -1, which marks the end of the
            // decompressed stream.
            byte[] buffer = new byte[4096];
			
            int bytesRead = -1;
			
            while ((bytesRead = gzipInputStream.read(buffer)) != -1)
				fileOutputStream.write(buffer, 0, bytesRead);
        }
		catch (Exception e)
		{
			// Any failure, including a response that is not gzip data, is reported with this
			// single message and does not keep the original cause.
			throw new IOException("Download of the geolocation database failed; make sure the database URL is correct");
		}
		
		return outputFileName;
	}
}
