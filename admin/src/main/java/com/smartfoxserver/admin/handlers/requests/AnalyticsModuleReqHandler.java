/*
 * Serves the admin Analytics module. A doInit request binds the server's analytics data manager on
 * first use and builds a query manager when a database manager exists; the other commands act only
 * while that query manager exists. A data request echoes the range, runs the metric, chart and
 * table queries the request names, and reports their summed time. Meanwhile the query manager
 * streams progress and results through the two public callbacks. SQL failures are logged and
 * become an error response to the sender.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.admin.analytics.AnalyticsQueryManager;
import com.smartfoxserver.admin.analytics.StatsDataRange;
import com.smartfoxserver.analytics.AnalyticsDataManager;
import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.TimeZone;

@MultiHandler
@Instantiation(value = Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class AnalyticsModuleReqHandler extends BaseAdminModuleReqHandler
{
	public final static String MODULE_ID = "Analytics";
	private static final String COMMANDS_PREFIX = "analytics";

	// Requests
	private final String REQ_INIT = "doInit";
	private final String REQ_GET_DATA = "getData";
	private final String REQ_INTERRUPT = "stop";
	private final String REQ_RESET_DB = "resetDb";

	// Responses
	private final String RESP_INIT = "init";
	private final String RESP_RANGE = "range";
	private final String RESP_DATA_PROGRESS = "progress";
	private final String RESP_DATA_READY = "data";
	private final String RESP_DATA_COMPLETE = "complete";
	private final String RESP_RESET_DB_DONE = "resetDone";
	private final String RESP_ERROR = "error";

	// Analytics/Statistics Data Module
	private AnalyticsDataManager adm;
	private AnalyticsQueryManager aqm;


	public AnalyticsModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
	}


	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		String cmd = params.getString("__[[REQUEST_ID]]__");
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);
		
		// DO INIT
		if (cmd.equals(REQ_INIT))
		{
			// Because init sets adm even when no query manager can be built, later doInit calls
			// skip init and do not retry the query manager.
			if (adm == null)
				init();
			
			ISFSObject outParams = new SFSObject();
			outParams.putString("version", getVersion());
			outParams.putBool("active", isActive());
			outParams.putString("tz", TimeZone.getDefault().getID());
			
			sendResponse(RESP_INIT, outParams, sender);
		}
		
		// GET DATA
		else if (cmd.equals(REQ_GET_DATA) && isActive())
		{
			StatsDataRange sdr = StatsDataRange.newFromSFSObject(params.getSFSObject("range"));
			validateRange(sdr);
			
			ISFSObject outParams = new SFSObject();
			outParams.putSFSObject("range", sdr.toSFSObject());
			// The range goes out before any query runs, so the client has it before progress and
			// data messages arrive.
			sendResponse(RESP_RANGE, outParams, sender);
			
			// Go to work!
			try
			{
				long elapsed = 0;
				boolean traceDuration = true;
				String version = getVersion();
				// Stays null when the request has no filter, and the metric and chart queries
				// receive that null.
				ISFSObject filter = null;
				
				if (params.containsKey("filter"))
					filter = params.getSFSObject("filter");
				
				// Each query call returns its own time, which is added up; for example, metrics
				// returning 120 and a chart returning 80 give an elapsed of 200 in the complete
				// message.
				if (params.containsKey("metrics"))
					elapsed += aqm.getMetrics(filter, params.getSFSObject("metrics"), sdr, sender, version, traceDuration);
				
				if (params.containsKey("chart"))
					elapsed += aqm.getChart(params.getSFSObject("chart"), filter, sdr, sender, version, traceDuration);
				
				if (params.containsKey("table"))
					elapsed += aqm.getDataTable(params.getString("table"), sdr, sender, version, traceDuration);
				
				outParams = new SFSObject();
				outParams.putLong("elapsed", elapsed);
				sendResponse(RESP_DATA_COMPLETE, outParams, sender);
			}
			catch (SQLException e)
			{
				// There was a problem
				trace(ExtensionLogLevel.ERROR, "Unable to retrieve data; the following SQL error was reported: '"+ e.getMessage() + "'");
				// An SQL failure in any query skips the complete message, so the client gets the
				// error instead of an elapsed total.
				sendError(e.getMessage(), sender);
				e.printStackTrace();
			}
		}
		
		// INTERRUPT
		else if (cmd.equals(REQ_INTERRUPT) && isActive())
		{
			// Asks the query manager to stop its current work; this handler sends no reply for it.
			aqm.interrupt();
		}
		
		// RESET DATABASE
		else if (cmd.equals(REQ_RESET_DB) && isActive())
		{
			try
			{
				adm.resetDatabase();
				// The reset-done reply is sent only when resetDatabase returns without an
				// SQLException.
				sendResponse(RESP_RESET_DB_DONE, sender);
			}
			catch (SQLException e)
			{
				// Problem :(
				trace(ExtensionLogLevel.ERROR, "Unable to reset database; the following SQL error was reported: '"+ e.getMessage() + "'");
				sendError(e.getMessage(), sender);
				e.printStackTrace();
			}
		}
	}
	
	private void init()
	{
		adm = SmartFoxServer.getInstance().getAnalyticsDataManager();
		
		if (adm.getDBManager() != null)
			aqm = new AnalyticsQueryManager(this, adm.getDBManager());
	}
	
	private boolean isActive()
	{
		if (aqm != null)
			return true;
		else
			return false;
	}
	
	private String getVersion()
	{
		return "standard";
	}
	
	private void validateRange(StatsDataRange sdr)
	{
		if (getVersion().equals("demo"))
		{
			LocalDateTime today = LocalDate.now().atStartOfDay();
			LocalDateTime demoFrom = today.minusDays(2);
			
			if (sdr.mainFrom.isBefore(demoFrom))
			{
				Duration fromTo = Duration.between(sdr.mainFrom, sdr.mainTo);
				
				sdr.mainFrom = demoFrom.withHour(sdr.mainFrom.getHour());
				sdr.mainTo = sdr.mainFrom.plusHours((int)fromTo.toHours());
				
				LocalDateTime now = LocalDate.now().atStartOfDay().withHour(23);
				
				if (sdr.mainTo.isAfter(now))
					sdr.mainTo =  now.withHour(sdr.mainTo.getHour());
			}
			
			if (sdr.doCompare())
			{
				Duration fromTo = Duration.between(sdr.mainFrom.withHour(0), sdr.mainTo.withHour(0));
				int fromToDays = (int) fromTo.toDays() + 1;
				sdr.compareFrom = sdr.mainFrom.minusDays(fromToDays);
				sdr.compareTo = sdr.mainTo.minusDays(fromToDays);
			}
		}
	}

	private void sendError(String message, User recipient)
	{
		SFSObject params = new SFSObject();
		params.putString("error", message);
		// Error responses carry only the exception message, under the error key.
		sendResponse(RESP_ERROR, params, recipient);
	}
	
	
	// =================================================================
	// Query manager callbacks
	// =================================================================
	
	public void onDataProgress(User requester, int steps)
	{
		// Called by the query manager while it works; the step count is forwarded unchanged to the
		// user who made the request.
		ISFSObject outParams = new SFSObject();
		outParams.putInt("steps", steps);
		sendResponse(RESP_DATA_PROGRESS, outParams, requester);
	}

	public void onDataReady(User requester, ISFSObject data)
	{
		// The query manager's data object is sent as is, with no wrapping.
		sendResponse(RESP_DATA_READY, data, requester);
	}

}
