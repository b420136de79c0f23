/*
 * Helpers for scheduled jobs that drive the Shark workflow engine and read SQL data. They find
 * process ids by a variable value, create and start a process with context variables, update a
 * running process and one of its activities, search for a process by variable values and state and
 * return its context, and run JDBC queries. Each Shark method opens its own transaction and
 * commits on success. On any Throwable it empties caches and rolls back, and its finally block
 * unlocks processes and releases the transaction. Most failures are only logged and reported
 * through the return value (false, null or an empty string); the public executeQuery methods
 * rethrow their exceptions. Query helpers turn each row into a HashMap keyed by column label and
 * return the rows in result-set order.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.SharkUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ScheduledTasksFunction
{
    /**
     * Shared by every method; each public method logs its arguments at trace level on entry, which
     * puts full queries and context keys in the trace log.
     */
    public static Logger log = Logger.getLogger(ScheduledTasksFunction.class);

    /**
     * Builds a one-entry criteria map {sVarName: sVar} and passes sTableName as the process
     * definition to DBManagement.SearchProcess, e.g. ("42", "DocId", "procA") searches procA for
     * DocId=42.
     */
    public static ArrayList<String> getProcessId(String sVar, String sVarName, String sTableName)
    {
    log.trace("****************** getProcessId(sVar="+sVar+", sVarName="+sVarName+", sTableName="+sTableName+") *********************");
	// Stays null when the search throws, so callers must handle null as well as an empty list.
	ArrayList<String> processList = null;
	try
	{
            DBManagement dbm = new DBManagement();
	    HashMap<String, String> hmIndecies = new HashMap<String, String>();
	    hmIndecies.put(sVarName, sVar);
            String sProcessDef = sTableName;
	    processList = DBManagement.SearchProcess(hmIndecies, sProcessDef);
	}
	catch (Exception e)
	{
            log.error(e.getMessage(),e);
	}
	return processList;
    }

    /**
     * Connects as the configured scheduler user and creates a process of the given package and
     * definition. If the definition is found, it sets default variables, applies the caller's
     * context, saves the variables to the database and starts the process, all in one transaction.
     * Returns false on any Throwable and true otherwise, including when the definition was not
     * found.
     */
    public static boolean CreateProcess(String sPkgId, String sProcessId, HashMap<String, Object> processContextMap)
    {
    log.trace("************** CreateProcess(sPkgId="+sPkgId+", sProcessId="+sProcessId+", HashMap<String, Object>) **************");
	WfProcess shProcess = null;
	SharkConnection shConn = null;
        SharkTransaction sharkTransaction=null;
	String sProcName = "";
	
	// Read from the Shark properties; if the property is absent, username is null and is passed to
	// connect as is.
	String username = Shark.getInstance().getProperties()
                .getProperty("SchedulerToolAgent.sharkUsername");
	log.info("Tworzenie procesu......" + sPkgId + " " + sProcessId);
	try
	{

            shConn = Shark.getInstance().getSharkConnection();
            sharkTransaction = Shark.getInstance().createTransaction();
            // The connection is bound to this transaction, so the created process and all later
            // changes commit or roll back together.
            shConn.connect(sharkTransaction, username, null, "KlientTestowy", null);
            shProcess = shConn.createProcess(sharkTransaction, sPkgId, sProcessId);
		
            log.info("Creating process OK ..." + sPkgId + " " + sProcessId);

            // The package is looked up by process definition id, not by process instance id as
            // UpdateProces does.
            org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessId);

            WorkflowProcess wp = pack.getWorkflowProcess(sProcessId);

            // When wp is null, the commit below still runs, leaving a created process that was
            // never started and has no variables set.
            if (wp != null)
            {
                // Defaults are set before SetProcessContext, so the caller's map is applied after
                // the defaults; start comes last, after the variables are in place and saved.
                Tools.SetDefaultVariablesForCreateProcess(sharkTransaction, "SYSTEM", shProcess, sProcessId, pack);
                SharkFunctions.SetProcessContext(sharkTransaction, shProcess, processContextMap);
                log.info("Ustawienie contextu zmiennej DocIds dla procesu :" + sProcName + "    OK");
                DBManagement dbm = new DBManagement();
                dbm.SaveVariableValuesToDB(sharkTransaction, pack, shProcess, processContextMap);
                log.info("Starting process:" + sProcName);
                shProcess.start(sharkTransaction);
                log.info("Starting process:" + sProcName + " successful");


            }
            // Reached for both the started and the unstarted case; nothing is persisted unless
            // this commit succeeds.
            sharkTransaction.commit();
	}
	catch (Throwable throwable)
	{
            log.info("Error in Creating process:"
                    + throwable.getMessage(),
                    throwable);
            try
            {
                // Caches are emptied before the rollback so that in-memory state from the failed
                // transaction does not outlive it; each step has its own try so a failure in one
                // does not skip the other.
                Shark.getInstance().emptyCaches(sharkTransaction);
            }
            catch (Exception e1)
            {
                log.error(e1.getMessage(),e1);
            }
            try
            {
                sharkTransaction.rollback();
            }
            catch (Exception e2)
            {
                log.error(e2.getMessage(),e2);
            }
            // The finally block still runs before this value is returned.
            return false;
	}
        finally
        {
            // Disconnect, unlock and release are each wrapped separately, so one failing cleanup
            // step cannot prevent the next.
            try
            {
                if (shConn != null)
                {
                    shConn.disconnect();
                }
            }
            catch(Exception e1)
            {
                log.error(e1.getMessage(),e1);
            }
            try
            {
                Shark.getInstance().unlockProcesses(sharkTransaction);
            }
            catch (Exception e1)
            {
                 log.error(e1.getMessage(),e1);
            }
            try
            {
                sharkTransaction.release();
            }
            catch (Exception e2)
            {
                 log.error(e2.getMessage(),e2);
            }
        }
	// Only reached when no Throwable was caught above.
	return true;
    }
    	
    /**
     * Updates an existing process instance through the shared ExecutionAdministration from
     * SharkUtils, without an explicit connect. The context map goes to the process and, when the
     * activity already has variables, also to that activity; then the values are saved to the
     * database. Returns true after a successful commit, also when the process was not found, and
     * false on any error.
     */
    public static boolean UpdateProces(String sProcessId, String sActivityId,HashMap<String, Object> processContextMap) throws Exception
    {
    	 log.trace("************************* UpdateProces(sProcessId="+sProcessId+", sActivityId="+sActivityId+", HashMap<String, Object>) ********************");
        SharkTransaction sharkTransaction = null;
        boolean status = false;
        try
        {
       	// Runs before the transaction exists; if it throws, sharkTransaction is still null, which
       	// is why the catch and finally blocks test it.
       	org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
                    .getPackageByProcessId(sProcessId);

            sharkTransaction = Shark.getInstance().createTransaction();    		

            WfProcess wfProcess = SharkFunctions.GetWfProcess(sharkTransaction, SharkUtils.getExecutionAdministration(), sProcessId);
            if (wfProcess != null)
            {
                wfProcess.set_process_context(sharkTransaction, processContextMap);

                WfActivity curentActivity = SharkFunctions.GetWfActivity(sharkTransaction, SharkUtils.getExecutionAdministration(), sProcessId, sActivityId);

                // An activity with an empty context is left unchanged; only the process context is
                // set then.
                Map activityContext = SharkFunctions.GetActivityContext(curentActivity);
                if (activityContext.size() != 0)
                {
                    curentActivity.set_process_context(sharkTransaction, processContextMap);
                }
                DBManagement dbm = new DBManagement();
                // Unlike CreateProcess, this overload of SaveVariableValuesToDB is not given the
                // transaction.
                dbm.SaveVariableValuesToDB(pack, wfProcess, processContextMap);
            }
            sharkTransaction.commit();
            // Set only after commit succeeds, so any failure leaves the result false.
            status = true;
        }
        catch (Throwable throwable)
        {
            log.error("Error in Update process: " + throwable.getMessage(),
                    throwable);
            // Null when the package lookup failed before the transaction was created; there is
            // nothing to roll back then.
            if (sharkTransaction != null)
            {
                try
                {
                    Shark.getInstance().emptyCaches(sharkTransaction);
                }
                catch (Exception e1)
                {
                    log.error(e1.getMessage(),e1);
                }
                try
                {
                    sharkTransaction.rollback();
                }
                catch (Exception e2)
                {
                    log.error(e2.getMessage(),e2);
                }

            }
        }
        finally
        {
            // Same null guard as the catch block; unlock and release are attempted only for a
            // transaction that exists.
            if (sharkTransaction != null)
            {
                try
                {
                    Shark.getInstance().unlockProcesses(sharkTransaction);
                }
                catch (Exception e1)
                {
                    log.error(e1.getMessage(),e1);
                }
                try
                {
                    sharkTransaction.release();
                }
                catch (Exception e2)
                {
                    log.error(e2.getMessage(),e2);
                }
            }
        }
        return status;
    }

    /**
     * Same update as the overload above, but the ids come from SearchedContext and the
     * administration interface is connected explicitly as the default administrator.
     */
    public static boolean UpdateProces(Map<String, Object> SearchedContext,HashMap<String, Object> processContextMap) throws Exception
    {
    	log.trace("************************* UpdateProces(Map<String, Object>, HashMap<String, Object>) ********************");
    	// The keys "ProccessId" and "ActivityId" are read as spelled; a missing key throws here,
    	// outside the try, so the exception reaches the caller instead of returning false.
    	String sProcessId = SearchedContext.get("ProccessId").toString();
    	String sActivityId = SearchedContext.get("ActivityId").toString();
    	SharkTransaction sharkTransaction = null;
        boolean status = false;
        try
        {
        	org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessId(sProcessId);

        	// Double quotes are stripped from the property value, so a value written as "admin" in
        	// quotes becomes admin; a missing property throws inside the try and yields false.
        	String username = Shark.getInstance()
                    .getProperties()
                    .getProperty("DEFAULT_ADMINISTRATOR_USERNAME")
                    .replaceAll("[\"]", "");

            sharkTransaction = Shark.getInstance().createTransaction();
            
            ExecutionAdministration ea = Shark.getInstance()
                    .getAdminInterface()
                    .getExecutionAdministration();
            // Connecting binds this administration session to the transaction and the named user
            // before the process is fetched through it.
            ea.connect(sharkTransaction, username, null, "KlientTestowy", null);
                
            WfProcess wfProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, sProcessId);
            if (wfProcess != null)
            {
            	wfProcess.set_process_context(sharkTransaction, processContextMap);

                WfActivity curentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, sProcessId, sActivityId);

                // As in the other overload, the activity gets the context only when it already
                // holds variables.
                Map activityContext = SharkFunctions.GetActivityContext(curentActivity);
                if (activityContext.size() != 0)
                {
                    curentActivity.set_process_context(sharkTransaction, processContextMap);
                }
                DBManagement dbm = new DBManagement();
                dbm.SaveVariableValuesToDB(pack, wfProcess, processContextMap);
            }
            sharkTransaction.commit();
            // Reached only after the commit; a process that was not found still gives true.
            status = true;
        }
        catch (Throwable throwable)
        {
            log.error("Error in Update process: " + throwable.getMessage(),
                    throwable);
            if (sharkTransaction != null)
            {
                try
                {
                    Shark.getInstance().emptyCaches(sharkTransaction);
                }
                catch (Exception e1)
                {
                    log.error(e1.getMessage(),e1);
                }
                try
                {
                    sharkTransaction.rollback();
                }
                catch (Exception e2)
                {
                    log.error(e2.getMessage(),e2);
                }

            }
        }
        finally
        {
            if (sharkTransaction != null)
            {
                try
                {
                    Shark.getInstance().unlockProcesses(sharkTransaction);
                }
                catch (Exception e1)
                {
                    log.error(e1.getMessage(),e1);
                }
                try
                {
                    sharkTransaction.release();
                }
                catch (Exception e2)
                {
                     log.error(e2.getMessage(),e2);
                }
            }
        }
        return status;
    }

    /**
     * Builds advanced-search criteria from the caller's variables, the process definition id and a
     * state filter, runs ProcessData.search, and returns the full context of the first matching
     * process. Returns null when nothing matches or on any error, including a null processState.
     */
    public static Map<String, Object> SearchProces(HashMap<String, String> searchVar, String sProcessDefId,
            String actDefVar,String processState) throws Exception
    {
        log.trace("************************* SearchProces(HashMap<String, String>, sProcessDefId="+sProcessDefId+", actDefVar="+actDefVar+", processState="+processState+") ********************");
        Map<String, Object> mapa = null;

        try
        {
            // The package and workflow definition are looked up by definition id, and the
            // definition is passed to the search.
            ProcessData pd = new ProcessData();
            WorkflowProcess wp = null;
            org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
            wp = pack.getWorkflowProcess(sProcessDefId);

            HashMap<String, String> hmAdSearchVar = new HashMap<String, String>();
            // No process variables are requested; the definition variable list holds only
            // actDefVar.
            ArrayList<String> activeProcVar = new ArrayList<String>();
            ArrayList<String> activeDefVar = new ArrayList<String>();
            activeDefVar.add(actDefVar);
            // Copied so the caller's map is not changed by the procDefId and procStateSelect
            // entries added below.
            hmAdSearchVar.putAll(searchVar);
            hmAdSearchVar.put("procDefId", sProcessDefId);
            // Names are compared ignoring case, and at most one of these distinct names can match;
            // e.g. "state_open_running" sets procStateSelect to "open.running*". An unknown name
            // adds no state filter, so all states are searched.
            if (processState.compareToIgnoreCase("STATEPREFIX_OPEN") == 0)
            {
                hmAdSearchVar.put("procStateSelect", "open*");
            }
            if (processState.compareToIgnoreCase("STATEPREFIX_CLOSED") == 0)
            {
                hmAdSearchVar.put("procStateSelect", "closed*");
            }

            if (processState.compareToIgnoreCase("STATEPREFIX_OPEN_NOT_RUNNING") == 0)
            {
                hmAdSearchVar.put("procStateSelect", "open.not_running*");
            }
            if (processState.compareToIgnoreCase("STATE_CLOSED_ABORTED") == 0)
            {
                hmAdSearchVar.put("procStateSelect", "closed.aborted*");
            }
            if (processState.compareToIgnoreCase("STATE_CLOSED_COMPLETED") == 0)
            {
                hmAdSearchVar.put("procStateSelect", "closed.completed*");
            }
            if (processState.compareToIgnoreCase("STATE_CLOSED_TERMINATED") == 0)
            {
                hmAdSearchVar.put("procStateSelect", "closed.terminated*");
            }
            if (processState.compareToIgnoreCase("STATE_OPEN_NOT_RUNNING_NOT_STARTED") == 0)
            {
                hmAdSearchVar.put("procStateSelect", "open.not_running.not_started*");
            }
            if (processState.compareToIgnoreCase("STATE_OPEN_NOT_RUNNING_SUSPENDED") == 0)
            {
                hmAdSearchVar.put("procStateSelect", "open.not_running.suspended*");
            }
            if (processState.compareToIgnoreCase("STATE_OPEN_RUNNING") == 0)
            {
                hmAdSearchVar.put("procStateSelect", "open.running*");
            }

            ArrayList<AdvanceSearchResult> proces =null;
            proces = pd.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
            if (proces != null && proces.size() > 0)
            {
                // Only the first result is used; if several processes match, which one is returned
                // depends on the order from pd.search.
                String processID = proces.get(0).getProcessId();
                log.info("processID: ".concat(processID));
                //Jesli mam id procesu to mam wszystkie zmienne
                log.info("Znaleziono proces");
                mapa = SharkClientFunctions.getProcessContextMap(processID);
            }
            else
            {
                // Also reached when the search returns an empty list, not only when it returns
                // null.
                log.error("Error in Search process: metoda pd.search(...) zwrocila null");
            }


        }
        catch (Throwable throwable)
        {
            log.error("Error in Search process: "
                    + throwable.getMessage(),
                    throwable);

        }

        return mapa;
    }

    /**
     * Looks up a stored query text by process id and name in the given table. Returns an empty
     * string when no row matches, when the column value is null (the toString throws and is
     * caught) or on any other error.
     */
    public static String getQueryFromDB(String processid, String queryName, String sTableName)
    {
        log.trace("************************* getQueryFromDB(processid="+processid+", queryName="+queryName+", sTableName="+sTableName+") ********************");
        String queryResult = "";
        try
        {
            // The table name cannot be a bind parameter, so it is concatenated and must be a valid
            // table name; processid and name are bound as the two placeholders, in that order.
            String query = "SELECT query FROM " + sTableName + " where processid=? and name=?";

	    ArrayList<HashMap<String, Object>> result = executeParameterizedQuery(query, processid, queryName);
            if (result.size() > 0 && result.get(0) != null)
            {
                // Reads the column by the label "query"; the map keys come from getColumnLabel, so
                // their case follows what the driver reports.
                queryResult = result.get(0).get("query").toString();
            }

        }
        catch (SQLException e)
        {
            log.error("Problem getting connection", e);
        }
        catch (NamingException e)
        {
            log.error(e.getMessage(), e);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        return queryResult;
    }

    // Runs a query whose placeholders are bound to the given string values
    private static ArrayList<HashMap<String, Object>> executeParameterizedQuery(String query, String... params)
            throws SQLException, NamingException
    {
        // Owns the connection it opens and closes it in finally, even when preparing or executing
        // fails.
        Connection connection = null;
        try
        {
            DataSource dataSource = DataSourceFactory.getDataSource();

            connection = dataSource.getConnection();
            log.info(query);
            PreparedStatement stmt = connection.prepareStatement(query);
            // Placeholders are 1-based in JDBC, so params[0] binds to the first question mark; the
            // number of params must match the placeholders in the query.
            for (int i = 0; i < params.length; i++)
            {
                stmt.setString(i + 1, params[i]);
            }
            ResultSet rs = stmt.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
            while (rs.next())
            {
                HashMap<String, Object> oneResult = new HashMap<String, Object>();
                // Columns are read by label, so a column alias becomes the map key; two columns
                // with the same label leave only the later value.
                for (int i = 0; i < metaData.getColumnCount(); i++)
                {
                    String colLabel = metaData.getColumnLabel(i + 1);
                    oneResult.put(colLabel, rs.getObject(colLabel));
                }
                result.add(oneResult);
            }
            return result;
        }
        finally
        {
            if (connection != null)
            {
                connection.close();
            }
        }
    }
        
    /**
     * Gets a connection from the data source, delegates to the Connection overload and always
     * closes the connection, also when the query fails.
     */
    public static ArrayList<HashMap<String, Object>> executeQuery(String query) throws SQLException, NamingException
    {
        log.trace("************************* executeQuery(query="+query+") ********************");
        Connection connection = null;
        ArrayList<HashMap<String, Object>> result = null;
        try
        {

            DataSource dataSource = DataSourceFactory.getDataSource();

            connection = dataSource.getConnection();
            log.info(query);
            result = executeQuery(connection, query);
        }
        catch (SQLException e)
        {
            // The SQLException is rethrown unchanged; the finally block still closes the
            // connection.
            throw e;
        }
        finally
        {
            if (connection != null)
            {
                connection.close();
            }
        }

        return result;

    }
        
    /**
     * Runs the SQL text as given on a connection the caller owns and keeps open; only the
     * statement is closed here.
     */
    public static ArrayList<HashMap<String, Object>> executeQuery(Connection connection, String query)
            throws SQLException
    {
        log.trace("************************* executeQuery(Connection, query="+query+") ********************");
        Statement stmt = null;
        // Created before the try, so the finally block only closes a statement that exists; a
        // failure here leaves nothing to close.
        stmt = connection.createStatement();
        try {
        log.info(query);
        ResultSet rs = stmt.executeQuery(query);
        ResultSetMetaData metaData = rs.getMetaData();
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        while (rs.next())
        {
            HashMap<String, Object> oneResult = new HashMap<String, Object>();
            // Uses the same label-keyed row mapping as executeParameterizedQuery, so both return
            // rows in the same shape.
            for (int i = 0; i < metaData.getColumnCount(); i++)
            {
                String colLabel = metaData.getColumnLabel(i + 1);
                Object val = rs.getObject(colLabel);
                oneResult.put(colLabel, val);

            }
            result.add(oneResult);


        }
        return result;
        } finally {
            stmt.close();
        }
    }

}
