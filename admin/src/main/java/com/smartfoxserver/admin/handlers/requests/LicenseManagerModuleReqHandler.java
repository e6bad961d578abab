/*
 * Serves the license panel of the admin tool. It reads and writes the license code, the
 * notification sender and recipients, and the max-CCU alert flag in the server settings, and it
 * starts connection tests and license refreshes through the license manager. Reading replies only
 * to the requester, while saving persists the settings and broadcasts the new values to every user
 * of the module. On success, test and refresh send no reply from here; they pass the parent
 * extension, a response command and the user's name to the license manager, and this handler
 * reports only errors raised while starting them.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.entities.managers.ILSManager;
import com.smartfoxserver.exceptions.SFSException;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class LicenseManagerModuleReqHandler extends BaseAdminModuleReqHandler
{
	public static final String	MODULE_ID = "LicenseManager";
	private static final String COMMANDS_PREFIX = "licenseMan";
	
	private final String REQ_GET_DATA = "getData";
	private final String REQ_SAVE_DATA = "saveData";
	private final String REQ_TEST_CONNECTION = "testConn";
	private final String REQ_REFRESH_LICENSE = "refreshLic";
	private final String RESP_DATA = "data";
	private final String RESP_DATA_SAVED = "dataSaved";
	private final String RESP_TEST_RESULT = "testRes";
	
	public LicenseManagerModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}
	
	@Override
	public void handleAdminRequest(User sender, ISFSObject params) 
	{
		String cmd = params.getString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		if (cmd.equals(REQ_GET_DATA))
		{
			String code = sfs.getConfigurator().getServerSettings().licenseCode;
			String nRecipients = sfs.getConfigurator().getServerSettings().licenseNotificationRecipients;
			String nSender = sfs.getConfigurator().getServerSettings().licenseNotificationSender;
			boolean maxCcuAlert = sfs.getConfigurator().getServerSettings().maxCcuAlert;
			
			// Null settings are sent as empty strings, so the client always receives the three
			// string keys.
			outParams.putString("code", code == null ? "" : code);
			outParams.putString("recipients", nRecipients == null ? "" : nRecipients);
			outParams.putString("sender", nSender == null ? "" : nSender);
			outParams.putBool("alert", maxCcuAlert);
			
			try
			{
				ILSManager lms = SmartFoxServer.getInstance().getLSManager();
				// If getDetails throws SFSException, the "details" key is left out but the rest of
				// the data is still sent.
				ArrayList<String> licDet = (ArrayList<String>)lms.execute("getDetails", null);
				outParams.putStringArray("details", licDet);
			}
			catch (SFSException err)
			{}
			
			sendResponse(RESP_DATA, outParams, sender);
		}
		
		// Save the license data to the XML configuration
		else if (cmd.equals(REQ_SAVE_DATA))
		{
			String code = params.getString("code");
			String nRecipients = params.getString("recipients");
			String nSender = params.getString("sender");
			boolean maxCcuAlert = params.getBool("alert");
			
			// The settings are changed in memory before saving, so if saving throws IOException
			// the in-memory values stay changed while the error is reported.
			sfs.getConfigurator().getServerSettings().licenseCode = code;
			sfs.getConfigurator().getServerSettings().licenseNotificationRecipients = nRecipients;
			sfs.getConfigurator().getServerSettings().licenseNotificationSender = nSender;
			sfs.getConfigurator().getServerSettings().maxCcuAlert = maxCcuAlert;
			
			try
			{
				sfs.getConfigurator().saveServerSettings(true);
				
				// Send response
				outParams.putString("code", code);
				outParams.putString("recipients", nRecipients);
				outParams.putString("sender", nSender);
				outParams.putBool("alert", maxCcuAlert);
				outParams.putString("user", sender.getName());
				
				// Broadcast to all module users, with the saving user's name, so every open panel
				// sees the new values.
				sendResponse(RESP_DATA_SAVED, outParams, getModuleUsers());
				
				// Delete key and license?
				if (code.equals(""))
				{
					File licenseFile = new File("config/license.sfs3");
					
					if (licenseFile.exists())
					{
						licenseFile.delete();
					}
					
					File kernelFile = new File("config/license.k");
					
					if (kernelFile.exists())
					{
						kernelFile.delete();
					}
				}
			}
			catch (IOException err)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to save server configuration settings xml file; the following error was reported: '" + err.getMessage() + "'");
				sendUnexpectedError(err.getMessage(), sender);
			}
		}
		else if (cmd.equals(REQ_TEST_CONNECTION))
		{
			ILSManager lms = SmartFoxServer.getInstance().getLSManager();
			
			try
			{
				// The elements are the extension, the response command and the user name, in that
				// order. "licenseMan.testRes" is COMMANDS_PREFIX plus "." plus RESP_TEST_RESULT.
				Object[] data = new Object[]
				{
					getParentExtension(),	// Extension reference
					"licenseMan.testRes",	// response cmd
					sender.getName()		// requesting user's name
				};
				
				lms.execute("checkLS", data);
			}
			catch(SFSException err)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to test the connection with the License Server; the following error was reported: '" + err.getMessage() + "'");
				sendUnexpectedError(err.getMessage(), sender);
			}
		}
		
		// Refresh the current license
		else if (cmd.equals(REQ_REFRESH_LICENSE))
		{
			ILSManager lms = SmartFoxServer.getInstance().getLSManager();
			
			try
			{
				// Uses "licenseMan.data", the same command the getData reply uses, so a refreshed
				// license arrives in the client like a normal data response.
				Object[] data = new Object[]
				{
					getParentExtension(),	// Extension reference
					"licenseMan.data",	// response cmd
					sender.getName()		// requesting user's name
				};
				
				lms.execute("refresh", data);
			}
			catch(SFSException err)
			{
				trace(ExtensionLogLevel.ERROR, "Unable to refresh the license; the following error was reported: '" + err.getMessage() + "'");
				sendUnexpectedError(err.getMessage(), sender);
			}
		}
	}
}
