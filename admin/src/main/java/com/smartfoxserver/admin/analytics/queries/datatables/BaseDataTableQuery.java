/*
 * Shared base for the analytics data table queries: it holds the request handler, the JDBC
 * connection and the view id, runs raw SQL, times the work and packs rows for the client. A
 * subclass implements execute by calling executeQuery for each SQL string, closing each result
 * set, then calling sendDataToClient and, if asked, traceQueryDuration. The alias constants are
 * used both in the SQL text and in ResultSet lookups, so the two must stay equal.
 */
package com.smartfoxserver.admin.analytics.queries.datatables;

import com.smartfoxserver.admin.analytics.queries.datatables.data.ITableData;
import com.smartfoxserver.admin.handlers.requests.AnalyticsModuleReqHandler;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.data.ISFSArray;
import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.entities.data.SFSArray;
import com.smartfoxserver.entities.data.SFSObject;
import com.smartfoxserver.extensions.ExtensionLogLevel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Map;

public abstract class  BaseDataTableQuery
{
    /**
     * Column aliases shared by the SELECT ... AS clauses and the getLong/getDouble calls that read
     * them back.
     */
    protected static final String TOTAL_VISITS = "TOTAL_VISITS";
    protected static final String UNIQUE_VISITORS = "UNIQUE_VISITORS";

    protected static final String NEW_VISITORS = "NEW_VISITORS";
    protected static final String NEW_VISITS = "NEW_VISITS";
    protected static final String AVG_VISIT_DURATION = "AVG_VISIT_DURATION";
    protected static final String TOTAL_EXCEPTIONS = "TOTAL_EXCEPTIONS";

    protected AnalyticsModuleReqHandler reqHandler;
    /**
     * Private, so subclasses reach the database only through executeQuery.
     */
    private Connection conn;
    protected String viewId;
    
    public BaseDataTableQuery(AnalyticsModuleReqHandler reqHandler, Connection conn, String viewId)
    {
        this.reqHandler = reqHandler;
        this.conn = conn;
        this.viewId = viewId;
    }
    
    public abstract void execute(LocalDateTime rangeFrom, LocalDateTime rangeTo, User requester, boolean traceDuration) throws SQLException;
    
    /**
     * Returns null for null SQL; otherwise the statement's result set, which Statement.execute
     * leaves null when the SQL yields an update count instead of rows. The caller must close the
     * result set to release the statement.
     */
    protected ResultSet executeQuery(String sql) throws SQLException
    {
        ResultSet rs = null;

        if (sql != null)
        {
            Statement st = conn.createStatement();
            // Closing the result set closes the statement too
            st.closeOnCompletion();
            st.execute(sql);
            rs = st.getResultSet();
        }
        
        return rs;
    }
    
    protected void traceQueryDuration(long t0)
    {
        // Held as double so the division below gives fractional seconds, e.g. 1250 ms becomes 1.25
        // seconds.
        double elapsed = System.currentTimeMillis() - t0;
        String msg = "'" + viewId + "' data table query duration: " + elapsed / 1000.0 + " seconds";

        reqHandler.trace(ExtensionLogLevel.DEBUG, msg);
    }
    
    /**
     * Each ITableData becomes one nested array, in HashMap iteration order, so row order is not
     * fixed; the payload is wrapped as table → {viewId, data}.
     */
    protected void sendDataToClient(User requester, String viewId, Map<String, ITableData> data)
    {
        ISFSArray arr = new SFSArray();
        
        for (ITableData values : data.values())
            arr.addSFSArray(values.toSFSArray());
        
        ISFSObject obj = new SFSObject();
        obj.putString("viewId", viewId);
        obj.putSFSArray("data", arr);
        
        ISFSObject returnParams = new SFSObject();
        returnParams.putSFSObject("table", obj);
        
        reqHandler.onDataReady(requester, returnParams);
    }
}
