/*
 * Serves an admin dashboard by answering four request commands with live server metrics, stored
 * performance history, or a JVM thread dump. The single instance reads counters from the stats
 * manager, the perf monitor and the JVM thread bean, and reads history rows through getHistory
 * from the embedded database. Per-second transfer and packet rates come from the gap between this
 * call's cumulative counters and the previous call's counters, which are kept as properties on the
 * requesting user. The init request must come first, because it is the only place that sets the
 * database manager that history queries use.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.ggalmazor.ltdownsampling.DoublePoint;
import com.ggalmazor.ltdownsampling.LTThreeBuckets;
import com.ggalmazor.ltdownsampling.Point;
import com.smartfoxserver.analytics.sampler.PerfMonitorUtil;
import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.config.ServerSettings;
import com.smartfoxserver.db.IDBManager;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.entities.managers.ConnectionStats;
import com.smartfoxserver.entities.managers.IStatsManager;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class DashboardModuleReqHandler extends BaseAdminModuleReqHandler
{
	/**
	 * Passed to the base class together with the command prefix when the handler is constructed.
	 */
	public static final String MODULE_ID = "Dashboard";
	private static final String COMMANDS_PREFIX = "dashboard";
	
	/**
	 * Compared with the request id taken from the incoming parameters; a command that matches none
	 * of these four gets no response at all.
	 */
	private final String REQ_INIT = "init";
	private final String REQ_GET_REALTIME_DATA = "getRtData";
	private final String REQ_GET_HISTORY_DATA = "getHData";
	private final String REQ_DUMP_THREADS = "getThDump";

	/**
	 * Ids for the responses sent back to the client; dataErr goes out when a history query fails.
	 */
	private final String RESP_INIT = "init";
	private final String RESP_REALTIME_DATA = "rtData";
	private final String RESP_HISTORY_DATA = "hData";
	private final String RESP_THREAD_DUMP = "thDump";
	private final String RESP_DATA_ERROR = "dataErr";
	
	private final Logger logger;
	private final PerfMonitorUtil perfMonitor;
	private final IStatsManager statsManager;
	/**
	 * Not final because it is only assigned by the init request, and it stays null until that
	 * request arrives.
	 */
	private IDBManager dbManager;
	
	/**
	 * Keys of user properties holding the previous call's cumulative counters and time. Because
	 * they live on the sender, each admin user gets its own rate baseline.
	 */
	private static final String LAST_DATA_TRANSFER_IN_VALUES_KEY = "dashboard_lastDTInValues";
	private static final String LAST_DATA_TRANSFER_OUT_VALUES_KEY = "dashboard_lastDTOutValues";
	private static final String LAST_PACKETS_IN_VALUES_KEY = "dashboard_lastPInValues";
	private static final String LAST_PACKETS_OUT_VALUES_KEY = "dashboard_lastPOutValues";
	private static final String LAST_TIMESTAMP_KEY = "dashboard_lastTimestamp";
	
	/**
	 * Upper bound on the points per series returned by the history request; larger results are
	 * downsampled.
	 */
	private static final int MAX_HISTORY_DATA_POINTS = 300;
	
	int cnt = 0;
	
	/**
	 * The stats manager is looked up once here and reused by every later request.
	 */
	public DashboardModuleReqHandler()
	{
		super(COMMANDS_PREFIX, MODULE_ID);
		
		logger = LoggerFactory.getLogger(getClass());
		perfMonitor = new PerfMonitorUtil();
		
		// Save a reference to the stats manager
		statsManager = sfs.getStatsManager();
	}

	@Override
	public void handleAdminRequest(User sender, ISFSObject params)
	{
		// The command name travels inside the parameters under this key, and it selects one of the
		// branches below.
		String cmd = params.getString("__[[REQUEST_ID]]__");
		ISFSObject outParams = new SFSObject();
		
		trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

		/*
		 * INIT
		 */
		if (cmd.equals(REQ_INIT))
		{
			// Sets the field that getHistory relies on; a history query run before this branch has
			// executed would find it null.
			dbManager = sfs.getEmbeddeDB().getDBManager();
			
			// Retrive information from server config
			ServerSettings.WebServerSettings wsSettings = sfs.getConfigurator().getServerSettings().webServer;
			
			// Web server management is reported as active when at least one Tomcat user is
			// configured.
			boolean wsManActive = !wsSettings.getTomcatUsers().isEmpty();
			outParams.putBool("wsManActive", wsManActive);
			
			sendResponse(RESP_INIT, outParams, sender);
		}
		
		/*
		 * REQUEST: GET REALTIME DATA
		 */
		else if (cmd.equals(REQ_GET_REALTIME_DATA))
		{
			// Current Time in millis
			long now = System.currentTimeMillis();
			
			/*
			 * Current Session Managers Stats
			 * [0] session total
			 * [1] session ccs max
			 * [2] tcp count
			 * [3] ws count
			 * [4] http count
			 */
			ConnectionStats sessionStats = statsManager.getSessionStats();
			
			// The peak session count comes from the socket engine's session manager, not from the
			// stats snapshot taken above.
			outParams.putIntArray("s", List.of(
									sessionStats.getTotal(),
									BitSwarmEngine.getInstance().getSessionManager().getHighestCCS(),
									sessionStats.getTcpCount(),
									sessionStats.getWebSocketCount(),
									sessionStats.getHttpCount()
								  ));
			
			/*
			 * Current User Managers Stats
			 * [0] user total
			 * [1] user ccu max
			 * [2] tcp count
			 * [3] ws count
			 * [4] http count
			 * [5] npc count
			 */
			ConnectionStats userStats = statsManager.getUserStats();
			
			outParams.putIntArray("u", List.of(
									userStats.getTotal(),
									sfs.getUserManager().getHighestCCU(),
									userStats.getTcpCount(),
									userStats.getWebSocketCount(),
									userStats.getHttpCount(),
									userStats.getNpcCount()
								  ));
			
			/*
			 * Current Rooms counters
			 * [0] total number of rooms
			 * [1] number of non-game rooms
			 * [2] number of game rooms
			 */
			List<Zone> zones = sfs.getZoneManager().getZoneList();
			// Game and total counts are summed over every zone, and the non-game count is their
			// difference. For example, 10 rooms of which 4 are games are sent as [10, 6, 4].
			int totalRooms = 0;
			int gameRooms = 0;
			
			for (int z = 0; z < zones.size(); z++)
			{
				// Values are read once per zone per call, so they are a point-in-time snapshot.
				totalRooms += zones.get(z).getTotalRoomCount();
				gameRooms += zones.get(z).getGameRoomCount();
			}
			
			outParams.putIntArray("r", List.of(
									totalRooms,
									totalRooms-gameRooms,
									gameRooms
								  ));
			
			/*
			 * In Data Transfer by connection type
			 * [0] all
			 * [1] tcp
			 * [2] udp
			 * [3] ws
			 * [4] http
			 */
			long dtIn = statsManager.getTotalInBytes();
			long dtTcpIn = statsManager.getTotalTcpInBytes();
			long dtUdpIn = statsManager.getTotalUdpInBytes();
			long dtWsIn = statsManager.getTotalWsInBytes();
			// The counters under the Bb names fill the http slot, index 4, in the order listed
			// above.
			long dtHttpIn = statsManager.getTotalBbInBytes();

			// The list order must match the order used for the stored baseline below, because
			// rates are computed index by index.
			outParams.putLongArray("dtIn", List.of(dtIn, dtTcpIn, dtUdpIn, dtWsIn, dtHttpIn));
			
			/*
			 * Out Data Transfer by connection type
			 * [0] all
			 * [1] tcp
			 * [2] udp
			 * [3] ws
			 * [4] http
			 */
			long dtOut = statsManager.getTotalOutBytes();
			long dtTcpOut = statsManager.getTotalTcpOutBytes();
			long dtUdpOut = statsManager.getTotalUdpOutBytes();
			long dtWsOut = statsManager.getTotalWsOutBytes();
			long dtHttpOut = statsManager.getTotalBbOutBytes();

			outParams.putLongArray("dtOut", List.of(dtOut, dtTcpOut, dtUdpOut, dtWsOut, dtHttpOut));

			/*
			 * In/Out Packets by connection type
			 * [0] all
			 * [1] tcp
			 * [2] udp
			 * [3] ws
			 * [4] http
			 */
			long pIn = statsManager.getTotalInPackets();
			long pTcpIn = statsManager.getTotalTcpInPackets();
			long pUdpIn = statsManager.getTotalUdpInPackets();
			long pWsIn = statsManager.getTotalWsInPackets();
			long pHttpIn = statsManager.getTotalBbInPackets();
			
			long pOut = statsManager.getTotalOutPackets();
			long pTcpOut = statsManager.getTotalTcpOutPackets();
			long pUdpOut = statsManager.getTotalUdpOutPackets();
			long pWsOut = statsManager.getTotalWsOutPackets();
			long pHttpOut = statsManager.getTotalBbOutPackets();
			
			// Retrieve from last Session
			long lastTimestamp = sender.containsProperty(LAST_TIMESTAMP_KEY) ? 
										(long)sender.getProperty(LAST_TIMESTAMP_KEY) : 0;
			
			// All four rate blocks divide by this one interval, since every baseline was saved
			// together with a single timestamp.
			long intervalMillis = now - lastTimestamp;
					
			// These lists are written only by this method, as five Longs in the order all, tcp,
			// udp, ws, http.
			List<Long> lastDataTransferInValues = (List<Long>) sender.getProperty(LAST_DATA_TRANSFER_IN_VALUES_KEY);
			List<Long> lastDataTransferOutValues = (List<Long>) sender.getProperty(LAST_DATA_TRANSFER_OUT_VALUES_KEY);
			
			// First time request will not have the previous IN/OUT values, so no rates are sent to the client
			if (lastDataTransferInValues != null)
			{
				// The counter delta is multiplied by 1000 before the division so that integer math
				// keeps precision and yields units per second. For example, 150000 now, 100000
				// before and 2000 ms elapsed give 50000 * 1000 / 2000 = 25000 bytes per second.
				outParams.putLongArray("trIn", List.of(
										(dtIn - lastDataTransferInValues.get(0)) * 1000L / intervalMillis,
										(dtTcpIn - lastDataTransferInValues.get(1)) * 1000L / intervalMillis,
										(dtUdpIn - lastDataTransferInValues.get(2)) * 1000L / intervalMillis,
										(dtWsIn - lastDataTransferInValues.get(3)) * 1000L / intervalMillis,
										(dtHttpIn - lastDataTransferInValues.get(4)) * 1000L / intervalMillis
									  ));
			}
			
			if (lastDataTransferOutValues != null)
			{
				outParams.putLongArray("trOut", List.of(
										(dtOut - lastDataTransferOutValues.get(0)) * 1000L / intervalMillis,
										(dtTcpOut - lastDataTransferOutValues.get(1)) * 1000L / intervalMillis,
										(dtUdpOut - lastDataTransferOutValues.get(2)) * 1000L / intervalMillis,
										(dtWsOut - lastDataTransferOutValues.get(3)) * 1000L / intervalMillis,
										(dtHttpOut - lastDataTransferOutValues.get(4)) * 1000L / intervalMillis
									  ));
			}
			
			// Back-up current values
			lastDataTransferInValues = List.of(dtIn, dtTcpIn, dtUdpIn, dtWsIn, dtHttpIn);
			// New immutable snapshots replace the old references. They are stored on the user
			// further down, after the out-rates have been computed from the old values.
			lastDataTransferOutValues = List.of(dtOut, dtTcpOut, dtUdpOut, dtWsOut, dtHttpOut);
		
			// In/Out Packets Rate per second
			List<Long> lastPacketsInValues = (List<Long>) sender.getProperty(LAST_PACKETS_IN_VALUES_KEY);
			// Packet baselines are kept separately from byte baselines but share the same
			// timestamp.
			List<Long> lastPacketsOutValues = (List<Long>) sender.getProperty(LAST_PACKETS_OUT_VALUES_KEY);
			
			// First time request will not have the previous IN/OUT values, so no rates are sent to the client
			if (lastPacketsInValues != null)
			{
				// Same per-second calculation as the transfer rates, applied to packet counters.
				outParams.putLongArray("prIn", List.of(
										(pIn - lastPacketsInValues.get(0)) * 1000L / intervalMillis,
										(pTcpIn - lastPacketsInValues.get(1)) * 1000L / intervalMillis,
										(pUdpIn - lastPacketsInValues.get(2)) * 1000L / intervalMillis,
										(pWsIn - lastPacketsInValues.get(3)) * 1000L / intervalMillis,
										(pHttpIn - lastPacketsInValues.get(4)) * 1000L / intervalMillis
									  ));
			}
			
			if (lastPacketsOutValues != null)
			{
				outParams.putLongArray("prOut", List.of(
										(pOut - lastPacketsOutValues.get(0)) * 1000L / intervalMillis,
										(pTcpOut - lastPacketsOutValues.get(1)) * 1000L / intervalMillis,
										(pUdpOut - lastPacketsOutValues.get(2)) * 1000L / intervalMillis,
										(pWsOut - lastPacketsOutValues.get(3)) * 1000L / intervalMillis,
										(pHttpOut - lastPacketsOutValues.get(4)) * 1000L / intervalMillis
									  ));
			}
			
			// Back-up current values
			lastPacketsInValues = List.of(pIn, pTcpIn, pUdpIn, pWsIn, pHttpIn);
			// Built in the same index order that the rate code above reads from.
			lastPacketsOutValues = List.of(pOut, pTcpOut, pUdpOut, pWsOut, pHttpOut);
			
			// Save to Session
			sender.setProperty(LAST_DATA_TRANSFER_IN_VALUES_KEY, lastDataTransferInValues);
			sender.setProperty(LAST_DATA_TRANSFER_OUT_VALUES_KEY, lastDataTransferOutValues);
			sender.setProperty(LAST_PACKETS_IN_VALUES_KEY, lastPacketsInValues);
			sender.setProperty(LAST_PACKETS_OUT_VALUES_KEY, lastPacketsOutValues);
			sender.setProperty(LAST_TIMESTAMP_KEY, now);
			
			/*
			 * Packets and Dropped Packets
			 * [0] total out packets
			 * [1] total in packets
			 * [2] outgoing dropped
			 * [3] udp outgoing dropped
			 * [4] incoming dropped
			 */
			outParams.putLongArray("dp", List.of(
								statsManager.getTotalOutPackets(),
								statsManager.getTotalInPackets(),
								statsManager.getTotalOutgoingDroppedPackets(),
								perfMonitor.getUdpDroppedOut(),
								statsManager.getTotalIncomingDroppedPackets()
							));

			/*
			 * Threads List
			 */
			ISFSArray threadsList = new SFSArray();
			// Sum, in nanoseconds, of the CPU time of the threads listed below; it stays 0 when
			// CPU time measurement is unsupported or disabled.
			long totalThreadsCpuTime = 0;
			
			// The ids are a snapshot, so a thread can end before its info is read in the loop.
			long[] threadIds = ManagementFactory.getThreadMXBean().getAllThreadIds();
			
			for (int i = 0; i < threadIds.length; i++)
			{
				long id = threadIds[i];
				ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(id);
				
				// A thread that ended since its id was read has no info and is left out
				if (info == null)
					continue;
				
				ISFSObject thread = new SFSObject();
				
				// Basic Thread Info
				thread.putLong("id", id);
				thread.putString("name", info.getThreadName());
				
				// CPU Time
				long cpuTime = 0;
				
				// Both support and enablement are checked, because the JVM only reports per-thread
				// CPU time when measurement is both available and switched on.
				if (ManagementFactory.getThreadMXBean().isThreadCpuTimeSupported() &&
						ManagementFactory.getThreadMXBean().isThreadCpuTimeEnabled())
				{
					cpuTime = ManagementFactory.getThreadMXBean().getThreadCpuTime(id);
					totalThreadsCpuTime += cpuTime;
				}
				
				// A thread whose time could not be measured is still listed, with 0.
				thread.putLong("cpu", cpuTime);
				
				threadsList.addSFSObject(thread);
			}
			
			outParams.putSFSArray("thList", threadsList);
			// Lets the client work out each thread's share of the total CPU time.
			outParams.putLong("thCpu", totalThreadsCpuTime);
			
			// Current CCU
			outParams.putInt("ccu", userStats.getTotal());
			
			// CPU Process Load
			outParams.putDouble("pCpu", truncateToDecimals(perfMonitor.getProcessCpuLoad(), 2));

			// System CPU Load
			outParams.putDouble("sCpu", truncateToDecimals(perfMonitor.getSystemCpuLoad(), 2));
			
			// Memory Counters
			outParams.putLong("fMem", perfMonitor.getFreeMem());
			// Free, max and total memory are sent as raw values; the client derives the used and
			// allocated figures.
			outParams.putLong("mMem", perfMonitor.getMaxMem());
			outParams.putLong("tMem", perfMonitor.getTotMem());
			
			// Out Queues
			outParams.putInt("qTcp", perfMonitor.getTcpOutQueueLoad());
			outParams.putInt("qUdp", perfMonitor.getUdpOutQueueLoad());
			
			// Is Real Time Server Manager requesting data history?
			if (params.containsKey("rtsm"))
			{
				// rtsm is a number of minutes to look back. For example, 5 gives now minus 300000
				// ms, and rows from that instant up to but not including now are read.
				long fromTimestamp = now - (params.getInt("rtsm") * 60 * 1000);
				
				ArrayList<Long> timestamp = new ArrayList<>();
				ArrayList<Integer> ccu = new ArrayList<>();
				ArrayList<Double> pCpu = new ArrayList<>();
				ArrayList<Double> sCpu = new ArrayList<>();
				ArrayList<Long> aMem = new ArrayList<>();
				ArrayList<Long> uMem = new ArrayList<>();
				ArrayList<Long> trIn = new ArrayList<>();
				ArrayList<Long> trOut = new ArrayList<>();
				ArrayList<Long> trTcpIn = new ArrayList<>();
				ArrayList<Long> trTcpOut = new ArrayList<>();
				ArrayList<Long> trUdpIn = new ArrayList<>();
				ArrayList<Long> trUdpOut = new ArrayList<>();
				ArrayList<Long> trWsIn = new ArrayList<>();
				ArrayList<Long> trWsOut = new ArrayList<>();
				ArrayList<Long> trHttpIn = new ArrayList<>();
				ArrayList<Long> trHttpOut = new ArrayList<>();
				ArrayList<Integer> qTcp = new ArrayList<>();
				ArrayList<Integer> qUdp = new ArrayList<>();
				
				try
				{
					// The returned row set is already detached from the database, so iterating it
					// after getHistory returns needs no open connection.
					ResultSet resultSet = getHistory(fromTimestamp, now);
					
				     while(resultSet.next())
				     {
				    	timestamp.add(resultSet.getLong("TIME_STAMP"));
				    	ccu.add(resultSet.getInt("CCU_COUNT"));
				    	pCpu.add(resultSet.getDouble("CPU_PROC"));
				    	sCpu.add(resultSet.getDouble("CPU_SYS"));
				    	aMem.add(resultSet.getLong("MEM_ALLOC"));
				    	uMem.add(resultSet.getLong("MEM_USED"));
				    	trIn.add(resultSet.getLong("TX_RATE_IN"));
				    	trOut.add(resultSet.getLong("TX_RATE_OUT"));
				    	trTcpIn.add(resultSet.getLong("TCP_RATE_IN"));
				    	trTcpOut.add(resultSet.getLong("TCP_RATE_OUT"));
				    	trUdpIn.add(resultSet.getLong("UDP_RATE_IN"));
				    	trUdpOut.add(resultSet.getLong("UDP_RATE_OUT"));
				    	trWsIn.add(resultSet.getLong("WS_RATE_IN"));
				    	trWsOut.add(resultSet.getLong("WS_RATE_OUT"));
				    	trHttpIn.add(resultSet.getLong("HTTP_RATE_IN"));
				    	trHttpOut.add(resultSet.getLong("HTTP_RATE_OUT"));
				    	qTcp.add(resultSet.getInt("OUT_TCP_QUEUE"));
				    	qUdp.add(resultSet.getInt("OUT_UDP_QUEUE"));
				     }
				     
				     // The arrays are parallel: index i of each series belongs to the timestamp at
				     // index i of rtTs.
				     outParams.putLongArray("rtTs", timestamp);
				     outParams.putIntArray("ccuH", ccu);
				     outParams.putDoubleArray("pCpuH", pCpu);
				     outParams.putDoubleArray("sCpuH", sCpu);
				     outParams.putLongArray("aMemH", aMem);
				     outParams.putLongArray("uMemH", uMem);
				     outParams.putLongArray("nInH", trIn);
				     outParams.putLongArray("nOutH", trOut);
				     outParams.putLongArray("nTcpInH", trTcpIn);
				     outParams.putLongArray("nTcpOutH", trTcpOut);
				     outParams.putLongArray("nUdpInH", trUdpIn);
				     outParams.putLongArray("nUdpOutH", trUdpOut);
				     outParams.putLongArray("nWsInH", trWsIn);
				     outParams.putLongArray("nWsOutH", trWsOut);
				     outParams.putLongArray("nHttpInH", trHttpIn);
				     outParams.putLongArray("nHttpOutH", trHttpOut);
				     outParams.putIntArray("qTcpH", qTcp);
				     outParams.putIntArray("qUdpH", qUdp);
				}
				catch (SQLException e)
				{
					// After the error response goes out, execution continues and the realtime
					// response below is still sent, only without the history keys.
					logger.warn("Unable to retrieve dashboard data history",e);
					
					ISFSObject errParams = new SFSObject();
					errParams.putString("msg", "Data history could not be retrieved due to the following error: " + e.getMessage());
					
					sendResponse(RESP_DATA_ERROR, errParams, sender);
				}
				
			}
			
			sendResponse(RESP_REALTIME_DATA, outParams, sender);
		}
		
		/*
		 * REQUEST: GET HISTORY DATA
		 */
		else if (cmd.equals(REQ_GET_HISTORY_DATA))
		{
			// The bounds are millisecond timestamps chosen by the client, and they pass straight
			// into the half-open range query.
			long fromTimestamp = params.getLong("hFrom");
			long toTimestamp = params.getLong("hTo");
			
			try
			{	
				List<Point> ccu = new ArrayList<>();
				List<Point> sCpu = new ArrayList<>();
				List<Point> pCpu = new ArrayList<>();
				List<Point> aMem = new ArrayList<>();
				List<Point> uMem = new ArrayList<>();
				List<Point> trIn = new ArrayList<>();
				List<Point> trOut = new ArrayList<>();
				List<Point> trTcpIn = new ArrayList<>();
				List<Point> trTcpOut = new ArrayList<>();
				List<Point> trUdpIn = new ArrayList<>();
				List<Point> trUdpOut = new ArrayList<>();
				List<Point> trWsIn = new ArrayList<>();
				List<Point> trWsOut = new ArrayList<>();
				List<Point> trHttpIn = new ArrayList<>();
				List<Point> trHttpOut = new ArrayList<>();
				List<Point> qTcp = new ArrayList<>();
				List<Point> qUdp = new ArrayList<>();
				
				// Count the records while iterating the result cursor,
				// so we can downsample only if > 300 data points
				int cnt = 0;
				
				ResultSet resultSet = getHistory(fromTimestamp, toTimestamp);
				
			    while (resultSet.next())
			    {
			    	// This local counter is the one compared with the maximum below, and it equals
			    	// the number of rows read.
			    	cnt++;

			    	long timestamp = resultSet.getLong("TIME_STAMP");
			    	
			    	// Each series pairs the row timestamp, as x, with one column value, as y.
			    	// Integer and long columns are widened to double.
			    	ccu.add(new DoublePoint(timestamp, resultSet.getInt("CCU_COUNT")));
			    	sCpu.add(new DoublePoint(timestamp, resultSet.getDouble("CPU_SYS")));
			    	pCpu.add(new DoublePoint(timestamp, resultSet.getDouble("CPU_PROC")));
			    	aMem.add(new DoublePoint(timestamp, resultSet.getLong("MEM_ALLOC")));
			    	uMem.add(new DoublePoint(timestamp, resultSet.getLong("MEM_USED")));
			    	trIn.add(new DoublePoint(timestamp, resultSet.getLong("TX_RATE_IN")));
			    	trOut.add(new DoublePoint(timestamp, resultSet.getLong("TX_RATE_OUT")));
			    	trTcpIn.add(new DoublePoint(timestamp, resultSet.getLong("TCP_RATE_IN")));
			    	trTcpOut.add(new DoublePoint(timestamp, resultSet.getLong("TCP_RATE_OUT")));
			    	trUdpIn.add(new DoublePoint(timestamp, resultSet.getLong("UDP_RATE_IN")));
			    	trUdpOut.add(new DoublePoint(timestamp, resultSet.getLong("UDP_RATE_OUT")));
			    	trWsIn.add(new DoublePoint(timestamp, resultSet.getLong("WS_RATE_IN")));
			    	trWsOut.add(new DoublePoint(timestamp, resultSet.getLong("WS_RATE_OUT")));
			    	trHttpIn.add(new DoublePoint(timestamp, resultSet.getLong("HTTP_RATE_IN")));
			    	trHttpOut.add(new DoublePoint(timestamp, resultSet.getLong("HTTP_RATE_OUT")));
			    	qTcp.add(new DoublePoint(timestamp, resultSet.getInt("OUT_TCP_QUEUE")));
			    	qUdp.add(new DoublePoint(timestamp, resultSet.getInt("OUT_UDP_QUEUE")));
			    }
			    
			    // Check if downsampling is required
			    if (cnt > MAX_HISTORY_DATA_POINTS)
			    {
			    	// Bucket count is kept 2 below the maximum number of data points
			    	int buckets = MAX_HISTORY_DATA_POINTS - 2;
	
			    	// Each series is reduced on its own with the Largest-Triangle-Three-Buckets
			    	// method, so the shape of peaks is kept. A result of 300 rows or fewer skips
			    	// this step and is sent unchanged.
			    	ccu = LTThreeBuckets.sorted(ccu, buckets);
			    	sCpu = LTThreeBuckets.sorted(sCpu, buckets);
			    	pCpu = LTThreeBuckets.sorted(pCpu, buckets);
			    	aMem = LTThreeBuckets.sorted(aMem, buckets);
			    	uMem = LTThreeBuckets.sorted(uMem, buckets);
			    	trIn = LTThreeBuckets.sorted(trIn, buckets);
			    	trOut = LTThreeBuckets.sorted(trOut, buckets);
			    	trTcpIn = LTThreeBuckets.sorted(trTcpIn, buckets);
			    	trTcpOut = LTThreeBuckets.sorted(trTcpOut, buckets);
			    	trUdpIn = LTThreeBuckets.sorted(trUdpIn, buckets);
			    	trUdpOut = LTThreeBuckets.sorted(trUdpOut, buckets);
			    	trWsIn = LTThreeBuckets.sorted(trWsIn, buckets);
			    	trWsOut = LTThreeBuckets.sorted(trWsOut, buckets);
			    	trHttpIn = LTThreeBuckets.sorted(trHttpIn, buckets);
			    	trHttpOut = LTThreeBuckets.sorted(trHttpOut, buckets);
			    	qTcp = LTThreeBuckets.sorted(qTcp, buckets);
			    	qUdp = LTThreeBuckets.sorted(qUdp, buckets);
			    }
			    
				// Stringify lists
				 outParams.putText("ccu", pointListToJson(ccu));
				 // Each series is sent as a JSON text of {x, y} objects rather than as native
				 // arrays.
				 outParams.putText("pCpu", pointListToJson(pCpu));
				 outParams.putText("sCpu", pointListToJson(sCpu));
				 outParams.putText("aMem", pointListToJson(aMem));
				 outParams.putText("uMem", pointListToJson(uMem));
				 outParams.putText("trIn", pointListToJson(trIn));
				 outParams.putText("trOut", pointListToJson(trOut));
				 outParams.putText("trTcpIn", pointListToJson(trTcpIn));
				 outParams.putText("trTcpOut", pointListToJson(trTcpOut));
				 outParams.putText("trUdpIn", pointListToJson(trUdpIn));
				 outParams.putText("trUdpOut", pointListToJson(trUdpOut));
				 outParams.putText("trWsIn", pointListToJson(trWsIn));
				 outParams.putText("trWsOut", pointListToJson(trWsOut));
				 outParams.putText("trHttpIn", pointListToJson(trHttpIn));
				 outParams.putText("trHttpOut", pointListToJson(trHttpOut));
				 outParams.putText("qTcp", pointListToJson(qTcp));
				 outParams.putText("qUdp", pointListToJson(qUdp));
			}
			catch (SQLException e)
			{
				logger.warn("Unable to retrieve dashboard data history",e);
				
				ISFSObject errParams = new SFSObject();
				errParams.putString("msg", "Data history could not be retrieved due to the following error: " + e.getMessage());
				
				sendResponse(RESP_DATA_ERROR, errParams, sender);
			}
			
			// Sent after the catch block as well, so a failed query produces an error response
			// followed by a history response with no series in it.
			sendResponse(RESP_HISTORY_DATA, outParams, sender);
		}
		
		/*
		 * REQUEST: DUMP THREADS
		 */
		else if (cmd.equals(REQ_DUMP_THREADS))
		{
			// The dump is one text block built from every live thread.
			outParams.putText("dump", getThreadDump());
			sendResponse(RESP_THREAD_DUMP, outParams, sender);
		}
		
	}

	/**
	 * Rows are selected in the half-open range [fromTimestamp, toTimestamp), so adjacent ranges do
	 * not repeat a boundary row. They are copied into a disconnected row set before the statement
	 * and the connection are closed.
	 */
	private ResultSet getHistory(long fromTimestamp, long toTimestamp) throws SQLException
	{
		String sql = "SELECT * " +
					 "FROM SFS3.PERF_DATA " +
					 " WHERE TIME_STAMP >= ? AND TIME_STAMP < ?";

		try (Connection conn = dbManager.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql))
		{
			stmt.setObject(1, fromTimestamp);
			stmt.setObject(2, toTimestamp);

			CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
			rs.populate(stmt.executeQuery());
			return rs;
		}
	}
	
	/**
	 * Truncates toward zero instead of rounding, e.g. 0.4567 with 2 decimals becomes 45.67, then 45,
	 * then 0.45.
	 */
	private static double truncateToDecimals(double value, int decimals)
	{
		// The cast to int drops the fraction toward zero, so negative inputs also move toward
		// zero. For example, -0.4567 becomes -0.45.
		int truncated = (int)(value * Math.pow(10, decimals));
		return truncated / Math.pow(10, decimals);
	}
	
	private String getThreadDump()
	{
		StringBuilder dump = new StringBuilder();
		
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// Asks for at most 120 stack frames per thread; a thread that has ended since its id was
		// read comes back as a null entry.
		ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 120);
		
		for (ThreadInfo threadState : threadInfos)
		{
			// Null for a thread that ended since its id was read
			if (threadState != null)
				dump.append(threadState.toString());
		}
		
		return dump.toString();
	}
	
	/**
	 * Turns a downsampled or raw series into a JSON array text of {x, y} objects for the history
	 * response.
	 */
	private String pointListToJson(List<Point> list)
	{
		ISFSArray sfsArr = new SFSArray();
		
		for (Point p : list)
		{
			ISFSObject sfsObj = new SFSObject();
			// x holds a millisecond timestamp stored as a double, and the cast back to long
			// restores the integer value that the client expects.
			sfsObj.putLong("x", (long)p.getX());
			sfsObj.putDouble("y", p.getY());
			
			sfsArr.addSFSObject(sfsObj);
		}
		
		return sfsArr.toJson();
	}
	
}
