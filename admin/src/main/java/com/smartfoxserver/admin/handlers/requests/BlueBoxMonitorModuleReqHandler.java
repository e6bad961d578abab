/*
 * Serves the admin BlueBox monitor. On a getData request it takes the BlueBox connection manager
 * from the HTTP server's attributes. It then sends one row per client whose session belongs to a
 * logged-in user. Each row holds, in order, zone name, user id, user name, session id, seconds
 * since the last request, seconds since the last activity and message queue size. The rows have no
 * keys, so this order is the only way to read them. When the server has no HTTP server, the noWS
 * response is sent instead.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.util.List;

@MultiHandler
@Instantiation(value = Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class BlueBoxMonitorModuleReqHandler extends BaseAdminModuleReqHandler
{
	public final static String MODULE_ID = "BlueBoxMonitor";
	private static final String COMMANDS_PREFIX = "bBoxMonitor";
	
	// Requests
	private final String REQ_GET_DATA = "getData";
	
	// Responses
	private final String RESP_DATA = "data";
	private final String RESP_WS_DISABLED = "noWS";
	
	public BlueBoxMonitorModuleReqHandler()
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
			if (sfs.getHttpServer() != null)
			{
				IBBConnectionManager bbConnManager = (IBBConnectionManager)sfs.getHttpServer().getAttribute("connectionManagerInstance");
				
				// One array of rows is built and sent in a single data response for all clients.
				List<IBBClient> clients = bbConnManager.getAllClients();
				ISFSArray clientsOut = new SFSArray();
				
				for (IBBClient client : clients)
				{
					ISFSArray clientOut = new SFSArray();
					
					// Get User from Session
					ISession session = client.getSession();
					// Clients whose session has no user are skipped, so fewer rows than clients
					// can be sent.
					User user = sfs.getUserManager().getUserBySession(session);
					
					if (user != null)
					{
						clientOut.addString(user.getZone().getName());
						clientOut.addInt(user.getId());
						clientOut.addString(user.getName());
						clientOut.addString(client.getSessionId());
						
						// Time since last request
						long timeReq = Math.round((System.currentTimeMillis()-client.getLastRequestTime())/1000);
						clientOut.addLong(timeReq);
						
						// Time since last activity
						long timePoll = Math.round((System.currentTimeMillis()-client.getLastActivityTime())/1000);
						clientOut.addLong(timePoll);
						
						// Message queue size
						clientOut.addInt(client.getMessageQueueSize());
						
						clientsOut.addSFSArray(clientOut);
					}
				}
				
				outParams.putSFSArray("clients", clientsOut);
				sendResponse(RESP_DATA, outParams, sender);
			}
			else
			{
				// This response carries no parameters.
				sendResponse(RESP_WS_DISABLED, null, sender);
			}
		}
	}
}
