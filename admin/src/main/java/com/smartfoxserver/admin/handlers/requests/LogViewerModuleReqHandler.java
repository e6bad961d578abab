package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.admin.extprocess.LogBackupProcessManagerThread;
import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.config.ServerSettings;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;
import com.smartfoxserver.util.LogBackConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.lang3.StringUtils;

@MultiHandler
@Instantiation(value = Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class LogViewerModuleReqHandler extends BaseAdminModuleReqHandler
{
    public static final String MODULE_ID = "LogViewer";
    private static final String COMMANDS_PREFIX = "logViewer";

    // Requests
    private final String REQ_GET_RUNTIME_LOG = "getRunLog";
    private final String REQ_GET_BACKUPS_STATUS = "getBakStatus";

    private final String REQ_BACKUP_RUNTIME_LOG = "bakRunLog";
    private final String REQ_BACKUP_FULL_LOGS = "bakFullLogs";
    private final String REQ_DELETE_BACKUP = "delBackup";

    // Response commands
    private final String RESP_INIT_ERROR = "initErr";

    private final String RESP_RUNTIME_LOG_ERROR = "runLogErr";
    private final String RESP_RUNTIME_LOG_INVALID = "runLogInv";
    private final String RESP_RUNTIME_LOG = "runLog";

    private final String RESP_BACKUPS_STATUS = "bakStatus";
    private final String RESP_DELETE_BACKUP_FAILED = "delBakFail";
    private final String RESP_BACKUP_ERROR = "bakError";
    private final String RESP_BACKUP_WARNING = "bakWarn";

    private final String VALID_LOGBACK_PATTERN = "%d{yyyy-MM-dd | HH:mm:ss.SSS} | %-5level | %thread | %logger{0} | %msg%n";
    private final String LOG_DATA_LABEL = "lines";
    private final int RUNTIME_LOG_ENTRY_LIMIT = 100;

    private final String WEBSERVER_FOLDER = "www/";
    private final String LOGS_BACKUP_FOLDER = "logs-backup/";
    private final String BACKUP_FILE_EXT = ".zip";

    public final String RUNTIME_LOG_BACKUP_ID = "SFS3_RuntimeLog";
    public final String FULL_BACKUP_ID = "SFS3_Logs";

    private String runtimeLogPath;
    private String logsFolder;
    private boolean isPatternValid;

    private volatile boolean initialized;
    /**
     * A null value means no backup is running. Otherwise it holds the backup type ID. It is
     * written only inside synchronized methods and is volatile for status reads.
     */
    private volatile String runningBackup;
    private final Locale locale = Locale.of("en");

    public LogViewerModuleReqHandler()
    {
        super(COMMANDS_PREFIX, MODULE_ID);
        initialized = false;
    }

    @Override
    public void handleAdminRequest(User sender, ISFSObject params)
    {
        String cmd = params.getString("__[[REQUEST_ID]]__");
        ISFSObject outParams = new SFSObject();

        trace(ExtensionLogLevel.DEBUG, "Request received >> " + cmd);

        // Lazy initialization runs once, under the lock, so concurrent first requests don't both
        // read the LogBack config. If it throws, initialized stays false, this request gets only
        // initErr, and the next request tries again.
        synchronized (this)
        {
            if (!initialized)
            {
                try
                {
                    initialize();
                }
                catch (IOException e)
                {
                    String error = "Unable to locate SmartFoxServer logs due to the following error: '" + e.getMessage() + "'";
                    trace(ExtensionLogLevel.ERROR, error);
                    outParams.putString("error", error);
                    sendResponse(RESP_INIT_ERROR, outParams, sender);
                    return;
                }
            }
        }

        if (cmd.equals(REQ_GET_RUNTIME_LOG))
        {
            // If the log file path parameter could not be extracted from the LogBack configuration file (logback.xml) we can't do anything else
            // RuntimeLog available only when outputting to file
            if (runtimeLogPath == null)
            {
                // runtimeLogPath is null when the default file appender has no 'file' parameter,
                // so there is no file to read.
                sendRuntimeLogInitError(sender);
            }
            else
            {
                // We can't parse the log if the LogBack layout pattern is manually modified
                // We need a standard layout
                if (!isPatternValid)
                {
                    // Sending back the name of the current configuration file as well as the required pattern
                    outParams.putString("logCfg", "config/logback.xml");
                    outParams.putString("validPatt", VALID_LOGBACK_PATTERN);

                    sendResponse(RESP_RUNTIME_LOG_INVALID, outParams, sender);
                }
                else
                {
                    // This is the maximum number of log entries returned, each one a header line
                    // plus its continuation lines.
                    int maxEntries = params.getInt("numEntries");
                    File file = new File(runtimeLogPath);

                    BufferedReader reader = null;
                    List<String> logEntries = new LinkedList<>();
                    String error = null;

                    try
                    {
                        reader = new BufferedReader(new FileReader(file));
                        String line = null;
                        int lineCounter = 0;
                        // This matches the "yyyy-MM-dd | " prefix that VALID_LOGBACK_PATTERN
                        // writes at the start of every entry.
                        String regex = "^(\\d{4})-(\\d{2})-(\\d{2}) \\| ";
                        Pattern pattern = Pattern.compile(regex);

                        while ((line = reader.readLine()) != null)
                        {
                            /*
                             * Log entries are identified with the the `pattern` above. Log entries can span over
                             * multiple lines, for example whenever an exception is shown. The pattern allows detecting
                             * the creation of a new log entry, in order to prevent adding new entries to the array
                             * if the limit is reached.
                             */
                            Matcher matcher = pattern.matcher(line);
                            // lookingAt anchors at the start of the line only. A line that starts
                            // with the date prefix opens a new entry, and any other line is a
                            // continuation of the previous entry.
                            if (matcher.lookingAt())
                            {
                                // The list holds only the most recent maxEntries entries. It
                                // reaches maxEntries and then drops the oldest entry each time a
                                // new header line arrives.
                                if (logEntries.size() == maxEntries)
                                {
                                    // Remove the first line of the collection - it's the oldest
                                    logEntries.removeFirst();
                                }

                                lineCounter = 1;

                                // Store this log entry
                                logEntries.add(line);
                            }

                            // Continuation lines are discarded until a first log entry is found
                            else if (logEntries.size() > 0)
                            {
                                lineCounter++;
                                String lastEntry = logEntries.getLast();

                                // Append the line to the last entry while the entry size is within the limit
                                if (lineCounter <= RUNTIME_LOG_ENTRY_LIMIT + 1)
                                {
                                    // Add a newline character unless the entry ends with the column separator
                                    if (!lastEntry.endsWith(" | "))
                                    {
                                        lastEntry += "\n";
                                    }

                                    lastEntry += line;
                                }

                                // We have hit the limit of log entry size so we should just show a label to indicate the previous entry has been cropped
                                else
                                {
                                    // With 101 continuation lines, the 101st arrives with
                                    // lineCounter 102, so more = 2. The 100th line is cut off and
                                    // replaced by "(2 more lines...)". A later line then replaces
                                    // that label with "(3 more lines...)", and so on.
                                    int more = lineCounter - RUNTIME_LOG_ENTRY_LIMIT;

                                    // Get the substring until the last new line character to identify the cut point
                                    lastEntry = lastEntry.substring(0, lastEntry.lastIndexOf("\n") + 1);

                                    // Append a string showing the number of discarded lines
                                    lastEntry += "(" + more + " more line" + (more > 1 ? "s" : "") + "...)";
                                }

                                // Strings are immutable, so the extended entry has to be written
                                // back over the last element.
                                logEntries.set(logEntries.size() - 1, lastEntry);
                            }
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                        error = e.getMessage();
                    }
                    catch (IOException e)
                    {
                        error = e.getMessage();
                    }
                    finally
                    {
                        // Always attempt to close the stream
                        try
                        {
                            if (reader != null)
                            {
                                reader.close();
                            }
                        }
                        catch (IOException e)
                        {
                            error = e.getMessage();
                        }

                        if (error != null)
                        {
                            sendError(RESP_RUNTIME_LOG_ERROR,
                                "Unable to read SmartFoxServer runtime log due to the following error: '" + error + "'", sender);
                        }
                        else
                        {
                            outParams.putStringArray(LOG_DATA_LABEL, logEntries);

                            // Communicate the column separator and the expected number of columns
                            outParams.putString("sep", " | ");
                            // VALID_LOGBACK_PATTERN contains five " | " separators, one of them
                            // between date and time, so this sends 6 columns.
                            outParams.putInt("cols", StringUtils.countMatches(VALID_LOGBACK_PATTERN, " | ") + 1);

                            sendResponse(RESP_RUNTIME_LOG, outParams, sender);
                        }
                    }
                }
            }
        }
        else if (cmd.equals(REQ_GET_BACKUPS_STATUS))
        {
            sendBackupStatusUpdateWithList(sender);
        }
        else if (cmd.equals(REQ_BACKUP_RUNTIME_LOG))
        {
            // If the log file path parameter could not be extracted from the LogBack configuration file (logback.xml) we can't do anything else
            // RuntimeLog available only when outputting to file
            if (runtimeLogPath == null)
            {
                sendRuntimeLogInitError(sender);
            }
            else
            {
                startBackupProcess(RUNTIME_LOG_BACKUP_ID, sender);
            }
        }
        else if (cmd.equals(REQ_BACKUP_FULL_LOGS))
        {
            // Without a log file path there is no logs folder to back up
            if (logsFolder == null)
            {
                sendRuntimeLogInitError(sender);
            }
            else
            {
                startBackupProcess(FULL_BACKUP_ID, sender);
            }
        }
        else if (cmd.equals(REQ_DELETE_BACKUP))
        {
            try
            {
                deleteBackupFile(params.getString("file"));

                // Not targeted to anyone: let the method choose the recipients of the data (all users)
                sendBackupStatusUpdateWithList(null);
            }
            catch (IllegalArgumentException e)
            {
                sendError(RESP_DELETE_BACKUP_FAILED, e.getMessage(), sender);
                sendBackupStatusUpdateWithList(sender);
            }
        }
    }

    private void initialize() throws IOException
    {
        LogBackConfigUtil cfgUtil = new LogBackConfigUtil();
        cfgUtil.readConfig();

        runtimeLogPath = cfgUtil.getLogFilePath();

        // Get the folder of the logs
        if (runtimeLogPath != null)
        {
            int slashIndex = runtimeLogPath.lastIndexOf('/');
            // logsFolder is the log path up to the last '/', without the slash, e.g.
            // "logs/smartfox.log" gives "logs". It is set only when a file path with a folder is
            // configured.
            if (slashIndex >= 0)
                logsFolder = runtimeLogPath.substring(0, slashIndex);
        }

        // Check if we have a text pattern and if we need to analyze the log entries
        String pattern = cfgUtil.getLogEntryPattern();
        // This needs an exact string match. Any change to the layout pattern, even spacing, marks
        // it invalid and blocks parsing the runtime log.
        isPatternValid = (pattern != null && pattern.equals(VALID_LOGBACK_PATTERN));

        initialized = true;
    }

    private void sendRuntimeLogInitError(User recipient)
    {
        String error = "Unable to access SmartFoxServer runtime log because the 'file' parameter on the default file appender in the LogBack configuration ("
            + "config/logback.xml" + ") is not set";

        sendError(RESP_RUNTIME_LOG_ERROR, error, recipient);
    }

    private void sendError(String type, String error, User recipient)
    {
        trace(ExtensionLogLevel.WARN, error);

        ISFSObject outParams = new SFSObject();
        outParams.putString("error", error);
        sendResponse(type, outParams, recipient);
    }

    /**
     * Synchronized together with the two callbacks, so runningBackup is checked and set
     * atomically. Only one backup runs at a time. A request made while one is running is dropped
     * without any response.
     */
    private synchronized void startBackupProcess(String backupType, User requester)
    {
        // Make sure no other backups are in progress
        if (runningBackup == null)
        {
            runningBackup = backupType;

            // Send intermediate update so other clients can show progress notification
            sendBackupStatusUpdate(null, null);

            // Proceed with backup process
            String source;
            if (backupType.equals(RUNTIME_LOG_BACKUP_ID))
                source = runtimeLogPath;
            else
                source = logsFolder;

            String sourcePath = new File(source).getAbsolutePath();
            String targetPath = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER).getAbsolutePath();

            // The handler itself is passed along. runningBackup stays set until onBackupCompleted
            // or onBackupFailed clears it.
            new LogBackupProcessManagerThread(this, requester, backupType, sourcePath, targetPath);
        }
    }

    private void sendBackupStatusUpdateWithList(User recipient)
    {
        ISFSObject outParams = new SFSObject();

        // Send list of files
        outParams.putSFSArray("files", getBackupFilesList());

        ServerSettings.WebServerSettings settings = sfs.getConfigurator().getServerSettings().webServer;

        try
        {
            // Web server settings
            boolean isHttpEnabled = settings.getEnableHttp();
            boolean isHttpsEnabled = settings.getEnableHttps();

            // Prepare web server settings info to help create download URLs
            if (settings.isActive && (isHttpEnabled || isHttpsEnabled))
            {
                String protocol;
                int port;

                // When both HTTP and HTTPS are enabled, HTTP is sent.
                if (isHttpEnabled)
                {
                    protocol = "http";
                    port = settings.getHttpPort();
                }
                else
                {
                    protocol = "https";
                    port = settings.getHttpsPort();
                }

                outParams.putString("protocol", protocol);
                outParams.putInt("port", port);
            }
            else
            {
                outParams.putString("message",
                    "Links to download log backup files won't work because the internal web server or its HTTP/S modules are disabled in Server Configurator module");
            }

        }
        catch (IllegalStateException e)
        {
            outParams.putString("message",
                "Links to download log backup files won't work because web server port settings in configuration are invalid");
        }

        sendBackupStatusUpdate(outParams, recipient);
    }

    private void sendBackupStatusUpdate(ISFSObject outParams, User recipient)
    {
        if (outParams == null)
            outParams = new SFSObject();

        outParams.putBool("running", runningBackup != null);
        // An empty string stands for no running backup, so the type key is always present.
        outParams.putString("type", runningBackup != null ? runningBackup : "");

        if (recipient == null)
        {
            // A null recipient broadcasts to every user of this module.
            sendResponse(RESP_BACKUPS_STATUS, outParams, getModuleUsers());
        }
        else
        {
            sendResponse(RESP_BACKUPS_STATUS, outParams, recipient);
        }
    }

    private ISFSArray getBackupFilesList()
    {
        File folder = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER);
        File[] filesArr = folder.listFiles(backupFileFilter);
        ISFSArray filesList = new SFSArray();

        if (filesArr != null)
        {
            // Sort in descending order, last modified first
            Arrays.sort(filesArr, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

            for (int i = 0; i < filesArr.length; i++)
            {
                File file = filesArr[i];
                Date lm = new Date(file.lastModified());

                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");

                ISFSObject obj = new SFSObject();
                // The path is relative to the web server folder, so clients can build a download
                // URL from protocol and port.
                obj.putString("path", LOGS_BACKUP_FOLDER + file.getName());

                obj.putString("date", df1.format(lm));
                obj.putString("time", df2.format(lm));

                obj.putLong("size", file.length());
                filesList.addSFSObject(obj);
            }

            return filesList;
        }

        return filesList;
    }

    private boolean isBackupFileNameValid(String name)
    {
        // The prefix check is case-sensitive and the extension check is not. "SFS3_Logs_x.ZIP" is
        // accepted and "sfs3_logs_x.zip" is rejected. A fixed English locale keeps lowercasing
        // from depending on the server's default locale.
        if ((!name.startsWith(RUNTIME_LOG_BACKUP_ID) && !name.startsWith(FULL_BACKUP_ID)) ||
            !name.toLowerCase(locale).endsWith(BACKUP_FILE_EXT))
        {
            return false;
        }

        return true;
    }

    // =================================================================================================
    // CALLBACKS
    // =================================================================================================

    public synchronized void onBackupCompleted(User requester, String warningMessage)
    {
        // Callbacks that arrive when no backup is marked as running are ignored, so each backup is
        // reported at most once.
        if (runningBackup != null)
        {
            runningBackup = null;

            // Not targeted to anyone: let the method choose the recipients of the data (all users)
            sendBackupStatusUpdateWithList(null);

            if (warningMessage != null)
            {
                ISFSObject outParams = new SFSObject();
                outParams.putString("warn", warningMessage);
                sendResponse(RESP_BACKUP_WARNING, outParams, requester);
            }
        }
    }

    public synchronized void onBackupFailed(User requester, String errorMessage)
    {
        if (runningBackup != null)
        {
            runningBackup = null;

            sendError(RESP_BACKUP_ERROR, errorMessage, requester);

            // Send intermediate update so other clients can hide progress notification
            sendBackupStatusUpdate(null, null);
        }
    }

    // =================================================================================================
    // UTILS
    // =================================================================================================

    public synchronized void deleteBackupFile(String fileName) throws IllegalArgumentException
    {
        // Building the File here has no effect on disk. Nothing is touched until the checks below
        // pass.
        File file = new File(WEBSERVER_FOLDER + LOGS_BACKUP_FOLDER + fileName);

        // Path separators are rejected so that only files inside the backup folder can be deleted
        if (isBackupFileNameValid(fileName) && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0)
        {
            if (!file.exists())
                throw new IllegalArgumentException("Unable to delete backup: file '" + LOGS_BACKUP_FOLDER + fileName + "' not found");

            if (!file.canWrite())
                throw new IllegalArgumentException("Unable to delete backup: file '" + LOGS_BACKUP_FOLDER + fileName + "' is write-protected");

            boolean success = file.delete();

            // Every failure is reported as IllegalArgumentException, which the request handler
            // turns into delBakFail for the sender.
            if (!success)
                throw new IllegalArgumentException("Unable to delete backup file '" + LOGS_BACKUP_FOLDER + fileName + "' due to unknown reason");
        }
    }

    /**
     * The backup listing and deletion share isBackupFileNameValid, so only files that could be
     * listed can be deleted.
     */
    FilenameFilter backupFileFilter = new FilenameFilter()
    {
        @Override
        public boolean accept(File file, String name)
        {
            return isBackupFileNameValid(name);
        }
    };
}
