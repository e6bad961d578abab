/*
 * Runs administrator-supplied Python code in one embedded Jython interpreter and sends the results
 * back to the admin client. Each request first triggers a lazy init, which loads gmc.py, binds the
 * server's managers as Python globals and caches the script's __hints__ function. After that,
 * every request is refused unless config/ConsoleModuleUnlock.txt exists. The request id then picks
 * one of three paths: evaluate a command line, compute code hints, or execute an uploaded script
 * and call its execute() function. Except for the reloadScripts() command, each path first reads
 * the interpreter's __CONSOLE_LOCK global and aborts when it is true.
 */
package com.smartfoxserver.admin.handlers.requests;

import com.smartfoxserver.annotations.Instantiation;
import com.smartfoxserver.annotations.MultiHandler;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyJavaType;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

@MultiHandler
@Instantiation(Instantiation.InstantiationMode.SINGLE_INSTANCE)
public class ConsoleModuleReqHandler extends BaseAdminModuleReqHandler
{
    public static final String	MODULE_ID = "Console";
    public static final String	VER = "3.0.0";
    
    private static final String MODULE_UNLOCK_FILE = "ConsoleModuleUnlock.txt";
    private static final String COMMANDS_PREFIX = "console";
    private static final String FN_HINTS = "__hints__";
    private static final String CONSOLE_LOCK = "__CONSOLE_LOCK";
    private static final String CMD_RELOAD_SCRIPTS = "reloadScripts()";
    private static final String SCRIPT_PATH = "config/admin/gmc/";
    private static final String MAIN_SCRIPT = "gmc.py";
    
    private final String REQ_CMD = "cmd";
    private final String REQ_HINT = "hint";
    private final String REQ_SCRIPT = "script";
    
    private final String RES_ERROR_LOCKED = "locked";
    
    /**
     * One interpreter serves all requests, so names defined by one command or script stay visible
     * to later commands and scripts.
     */
    protected PythonInterpreter runTime;
    private PyObject fnGetHints;
    
    /**
     * Volatile so the unsynchronized check in handleAdminRequest sees the value set inside the
     * synchronized init. It is set only after the script has run, so a failed init leaves it false
     * and the next request retries.
     */
    private volatile boolean inited = false;
    
    public ConsoleModuleReqHandler()
    {
    	super(COMMANDS_PREFIX, MODULE_ID);
    }
    
    @Override
    public void handleAdminRequest(User sender, ISFSObject params) 
    {
        if (!inited)
        {
            init();
        }
        
        // Check if the module is locked
        if (!isModuleUnlocked())
        {
        	trace(ExtensionLogLevel.WARN, "Console module is locked. Request denied");
        	sendResponse(RES_ERROR_LOCKED, new SFSObject(), sender);
        	return;
        }
        
        // A request id other than the three handled below gets no response at all.
        String cmd = params.getString("__[[REQUEST_ID]]__");
        
        // Start the command routine
        if (cmd.equals(REQ_CMD))
        {        
        	handleCommand(params, sender);
        }
        else if (cmd.equals(REQ_HINT))
        {
        	handleCodeHint(params, sender);
        }
        else if (cmd.equals(REQ_SCRIPT))
        {
        	handleScript(params, sender);
        }
    }
    
    public synchronized void init()
    {
        // A request that waited for another one's init finds it done
        if (inited)
            return;
        
        String script = loadMainScript();
        if (script == null) 
        {
            throw new RuntimeException("Cannot load AdminConsole's helper script!"
            		+ " Plase reinstall this Extension making sure to follow the"
            		+ " documentation step by step.");
        }
        
        runTime = new PythonInterpreter(null, new PySystemState());
        PySystemState sys = Py.getSystemState();
        sys.path.append(new PyString("./extensions/"));
        sys.path.append(new PyString("./extensions/__lib__/AdminConsole/"));
       
        runTime.set("sfs", sfs);
        runTime.set("eng", BitSwarmEngine.getInstance());
        runTime.set("api", sfs.getAPIManager().getSFSApi());
        runTime.set("um", sfs.getUserManager());
        runTime.set("zm", sfs.getZoneManager());
        runTime.set("xm", sfs.getExtensionManager());
        runTime.set("bum", sfs.getBannedUserManager());
        runTime.set("sm", sfs.getSessionManager());

        runTime.set("__parent__", this);

        // Collects the same objects in one dictionary, so scripts can look them up by key as well
        // as by global name.
        runTime.exec("_SFS_Globals_ = {'sfs':sfs,'eng':eng,'api':api,"+
        "'um':um,'zm':zm,'xm':xm,'bum':bum,'sm':sm}");

        // Exec code
        runTime.exec(script);
        // Read only after the script has run, because the script is what defines __hints__.
        fnGetHints = runTime.get(FN_HINTS);
        inited = true;
    }
    
    /**
     * Returns null when the file cannot be read, and init turns that null into a RuntimeException.
     */
    private String loadMainScript()
    {
    	String script = null;
    	
    	try
        {
	    	script = FileUtils.readFileToString(new File(SCRIPT_PATH + MAIN_SCRIPT), StandardCharsets.UTF_8);
        }
        catch (IOException err)
        {
        }
        
        return script;
    }
    
    /*
     * data must contain a string value on key "c"
     */
    private void handleCommand(ISFSObject params, User sender)
    {
    	PyException err = null;
        String cmd = params.getString("c");
    	PyObject result = null;
        ISFSObject response = null;
    	
        // Special case: reload all GMC scripts
        if (!cmd.equals(CMD_RELOAD_SCRIPTS))
        {
        	checkConsoleLock();
        }
    	 
        // Expressions succeed in eval and return a value, while statements raise there and are
        // retried with exec, which returns nothing. For example, "1+2" replies with r="3"; "x = 5"
        // fails in eval, succeeds in exec and leaves both result and err null, so the response
        // passed on is null.
        try
        {
        	result = runTime.eval(cmd);
        }
        catch (PyException ex)
        {
            try
            {
            	runTime.exec(cmd);
            }
            catch (PyException ex2)
            {
            	err = ex2;
            }
        }
        
        if (result != null)
        {
        	String repr = null;
        	// A PyJavaType result is unwrapped to its Java object, so the reply uses the Java
        	// toString.
        	if (result instanceof PyJavaType)
        	{
        		PyObject o = PyJavaType.wrapJavaObject(result);
        		Object o2 = o.__tojava__(Object.class);
        		repr = o2.toString();
        	}
        	else
        	{
            	repr = result.toString();
        	}
        	
        	repr = checkHTML(repr);
            response = new SFSObject();
            response.putString("r", repr);
        }
        else if (err != null)
        {
            response = new SFSObject();
            response.putString("e", err.toString());
        }
            
        // Send response
        sendResponse(REQ_CMD, response, sender);
    }
    
    /*
     * data must contain a string value on key "c"
     */
    private void handleCodeHint(ISFSObject params, User sender)
    {
    	checkConsoleLock();
        String cmd = params.getString("c");
        
        try
        {
            // Evaluates the expression, passes the resulting object and the wrapped sender to
            // __hints__, and expects an SFSObject back as the reply.
            PyObject pyObj = runTime.eval(cmd);
            PyObject res = fnGetHints.__call__(pyObj, PyJavaType.wrapJavaObject(sender));
            SFSObject sfso =  (SFSObject)res.__tojava__(SFSObject.class);

            // Send response
            sendResponse(REQ_HINT, sfso, sender);
        }
        catch (PyException err)
        {
        	// On a Python error only the stack trace is printed, and the client gets no hint
        	// response.
        	err.printStackTrace();
        }
    }
    
    private void handleScript(ISFSObject params, User sender)
    {
    	checkConsoleLock();
    	byte[] data = params.getByteArray("script");
        // Decodes the bytes with the platform default charset.
        String scriptData = new String(data);
        ISFSObject response = new SFSObject();
        
        try
        {
            // Get Python objects
            runTime.exec(scriptData);
            
            // 'execute()' Python function should be present in the requried Script object
            PyObject fnExecute = runTime.get("execute");

            // Invoke 'execute' and output result to console
            PyObject res = fnExecute.__call__();
            response.putString("r", res.toString());
        }
        catch (PyException err)
        {
            response.putString("e", err.toString());
        }
        
        sendResponse(REQ_SCRIPT, response, sender);
    }
    
    /*
     * Avoid html injection
     */
    private String checkHTML(String data)
    {
    	// Escapes only when a '<' appears and "<span" does not. For example, "<b>" becomes
    	// "&lt;b&gt;", while "<span>x</span><b>" is returned unchanged, other tags included.
    	if (data.indexOf('<') > -1 && data.indexOf("<span") == -1)
    	{
	    	data = data.replaceAll("\\<", "&lt;");
	    	data = data.replaceAll("\\>", "&gt;");	
    	}
    	
    	return data;
    }
    
    private void checkConsoleLock()
    {
    	// If the flag is true, the IllegalStateException propagates out of the handler, so no
    	// response is sent.
    	Boolean locked = runTime.get(CONSOLE_LOCK, Boolean.class);
        if (locked)
        	throw new IllegalStateException("Admin Console is locked.");
    }
    
    private boolean isModuleUnlocked()
    {
    	// Resolved against the working directory. Only the file's existence counts; its contents
    	// are never read.
    	File lock = new File("config/" + MODULE_UNLOCK_FILE);
    	return lock.exists();
    }
}
