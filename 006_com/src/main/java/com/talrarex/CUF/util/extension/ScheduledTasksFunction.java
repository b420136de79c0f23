package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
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
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Static helpers used by scheduled tasks to find, create and update Shark processes and to run SQL
 * against the system data source. Every method opens and releases its own transaction or
 * connection, except executeQuery(Connection, String).
 */
public class ScheduledTasksFunction {
	public static Logger log = Logger.getLogger(ScheduledTasksFunction.class);


	/**
	 * This function returns ids of processes whose variable <code>sVarName</code>
	 * equals <code>sVar</code> (e.g. JO_ID = ...).<br>
	 * <code>sTableName</code> is passed to the search as the process definition.<br>
	 * 
	 * @param sVar
	 * @param sVarName
	 * @param sTableName
	 * @return list of found process ids, or null on error
	 */
	public static ArrayList<String> getProcessId(String sVar,String sVarName,String sTableName)
	{
		log.trace("****************** getProcessId(sVar="+sVar+", sVarName="+sVarName+", sTableName="+sTableName+") *********************");

		// Stays null if the search throws, so callers must tell "error" (null) apart from "no
		// match" (empty list).
		ArrayList<String> processList = null;
		try{
			DBManagement dbm = new DBManagement();

			HashMap<String, String> hmIndecies = new HashMap<String, String>();
			hmIndecies.put(sVarName, sVar);
			String sProcessDef = sTableName;

			processList = DBManagement.SearchProcess(hmIndecies, sProcessDef);
		}catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}		 
		return processList;
	}


	/**
	 * This function creates process with two parameters.
	 * Name of package and process definition.
	 * Function returns true if process was created successfully, false otherwise.
	 * 
	 * @param sPkgId
	 * @param sProcessId
	 * @param processContextMap with variables to set in the process context
	 * @return true if process was created successfully, false otherwise.
	 */
	public static boolean CreateProcess(String sPkgId,String sProcessId,HashMap<String, Object> processContextMap)
	{
		log.trace("************** CreateProcess(sPkgId="+sPkgId+", sProcessId="+sProcessId+", HashMap<String, Object>) **************");

		WfProcess shProcess=null;
		SharkConnection shConn = null;
		SharkTransaction sharkTransaction=null;
		String sProcName="";
		// The client connection logs in as the user from the Shark property
		// SchedulerToolAgent.sharkUsername, with the administrator password from the system
		// parameters.
		String username	 = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
		String password	 = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
		log.info("Tworzenie procesu......"+sPkgId+" "+sProcessId);
		try
		{		
			//Polaczenie do Sharka
			shConn = Shark.getInstance().getSharkConnection();
			sharkTransaction = Shark.getInstance().createTransaction();
			shConn.connect(sharkTransaction, username, password, "KlientTestowy", null);

			shProcess = shConn.createProcess(sharkTransaction, sPkgId, sProcessId);
			log.debug("Creating process OK ..."+sPkgId+" "+sProcessId);

			// The package is looked up by process definition id after creation. Variables are then
			// stored both in the Shark context and in the database tables through DBManagement.
			Package pack  = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessId);
			WorkflowProcess wp = pack.getWorkflowProcess(sProcessId);

			if(wp!=null)
			{
				Tools.SetDefaultVariablesForCreateProcess(sharkTransaction,"SYSTEM", shProcess, sProcessId,pack);

				/*	If process has variables which will be filled in, where process is started	*/
				SharkFunctions.SetProcessContext(sharkTransaction, shProcess,processContextMap);
				log.debug("Ustawienie contextu zmiennej DocIds dla procesu :"+sProcName+"    OK");
				DBManagement dbm = new DBManagement();
				dbm.SaveVariableValuesToDB(sharkTransaction, pack, shProcess, processContextMap);

				log.debug("Starting process:"+sProcName);
				shProcess.start(sharkTransaction);
				log.debug("Starting process:"+sProcName+" successful");
			}

			// The commit runs even when no workflow process definition is found. In that case the
			// process is created but never gets its variables set and is never started.
			sharkTransaction.commit();

		}catch(Throwable throwable)
		{
			log.debug("Error in Creating process:"+throwable.getMessage(),throwable);

			try
			{
				// Shark caches are emptied before the rollback, so objects changed in this
				// transaction are not reused from cache after it is undone.
				Shark.getInstance().emptyCaches(sharkTransaction);
			}catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}

			try
			{
				sharkTransaction.rollback();
			}catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
			// The finally block still runs after this return. The final "return true" is reached
			// only when no Throwable was caught.
			return false;
		}
		finally
		{
			try
			{
				// Each cleanup step has its own try, so a failure in one does not skip the others.
				// The order is fixed: disconnect the client, unlock processes held by the
				// transaction, then release the transaction.
				if(shConn!=null)shConn.disconnect();
			}catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}

			try
			{
				Shark.getInstance().unlockProcesses(sharkTransaction);
			}catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}

			try
			{
				sharkTransaction.release();
			}catch (Exception e)
			{
				log.error(e.getMessage(),e);
			}
		}

		return true;
	}


	/**
	 * This function update process data.
	 * Function sets the context of process with id <code>sProcessId</code>
	 * (and of its activity <code>sActivityId</code>, if that activity has a context).<br>
	 * Then package is find by process id and variable values are
	 * writen into database.<br>
	 * @param sProcessId
	 * @param sActivityId
	 * @param processContextMap
	 * @return true - if process was update succesfully
	 * @throws Exception
	 */
	public static boolean UpdateProces(String sProcessId, String sActivityId,
			HashMap<String, Object> processContextMap)throws Exception

			{	
		log.trace("************************* UpdateProces(sProcessId="+sProcessId+", sActivityId="+sActivityId+", HashMap<String, Object>) ********************");

		SharkTransaction sharkTransaction=null;
		boolean status = false;		
		try{			
			Package pack  = SharkFunctions.getPackageManager().getPackageByProcessId(sProcessId);
			sharkTransaction = Shark.getInstance().createTransaction();

			WfProcess wfProcess = SharkFunctions.GetWfProcess(sharkTransaction,SharkUtils.getExecutionAdministration(), sProcessId);			

			if(wfProcess!=null){				
				wfProcess.set_process_context(sharkTransaction, processContextMap);
				// Update current activity context
				WfActivity curentActivity =  SharkFunctions.GetWfActivity(sharkTransaction, SharkUtils.getExecutionAdministration(), sProcessId, sActivityId);					
				Map activityContext = SharkFunctions.GetActivityContext(curentActivity);				
				// The activity context is written only when the activity already has context
				// variables. An activity with an empty context is left unchanged.
				if(activityContext.size()!=0){
					curentActivity.set_process_context(sharkTransaction, processContextMap);
				}						
				DBManagement dbm = new DBManagement();
				dbm.SaveVariableValuesToDB(pack, wfProcess,processContextMap);								
			}
			// Status becomes true even when no process matched sProcessId. In that case nothing
			// was updated but the commit still succeeded.
			sharkTransaction.commit();
			status = true;
		}catch(Throwable throwable)
		{
			log.error("Error in Update process: "+throwable.getMessage(),throwable);			
			// The transaction may be null if the failure happened before createTransaction(). The
			// null check keeps cleanup from throwing again.
			if(sharkTransaction!=null){
				try
				{
					Shark.getInstance().emptyCaches(sharkTransaction);
				}catch (Exception e)
				{
					log.error(e.getMessage(),e);
				}
				try
				{
					sharkTransaction.rollback();
				}catch(Exception e)
				{
					log.error(e.getMessage(),e);
				}
			}						
		}finally
		{
			if(sharkTransaction!=null){
				try
				{
					Shark.getInstance().unlockProcesses(sharkTransaction);
				}catch (Exception e)
				{
					log.error(e.getMessage(),e);
				}
				try
				{
					sharkTransaction.release();
				}catch(Exception e)
				{
					log.error(e.getMessage(),e);
				}
			}			
		}		

		return status;
			}


	/**
	 * This function update process process data.<br>
	 * Function takes process id and activity id from <code>SearchedContext</code>
	 * (keys <code>ProccessId</code> and <code>ActivityId</code>),
	 * sets the process and activity context and writes
	 * variable values into database.<br>
	 * @param SearchedContext
	 * @param processContextMap
	 * @return true - if process was update succesfully
	 * @throws Exception
	 */

	public static boolean UpdateProces(Map<String,Object> SearchedContext,
			HashMap<String, Object> processContextMap)
					throws Exception
					{
		log.trace("************************* UpdateProces(Map<String, Object>, HashMap<String, Object>) ********************");

		// Both keys must be present. A missing key throws here, before the try, so the exception
		// reaches the caller instead of producing a false return value.
		String sProcessId = SearchedContext.get("ProccessId").toString();
		String sActivityId = SearchedContext.get("ActivityId").toString();

		SharkTransaction sharkTransaction=null;
		boolean status = false;

		try{			
			Package pack  = SharkFunctions.getPackageManager().getPackageByProcessId(sProcessId);
			// Double quotes are stripped from the configured name, so a value stored as "admin"
			// with quotes is used as admin.
			String username	 = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]","");
			String password	 = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
			sharkTransaction = Shark.getInstance().createTransaction();
			ExecutionAdministration ea =Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(sharkTransaction, username, password, "KlientTestowy",null);

			WfProcess wfProcess = SharkFunctions.GetWfProcess(sharkTransaction,ea,sProcessId);

			if(wfProcess!=null){					
				wfProcess.set_process_context(sharkTransaction, processContextMap);
				// Update current activity context
				WfActivity curentActivity =  SharkFunctions.GetWfActivity(sharkTransaction, ea, sProcessId, sActivityId);					
				Map activityContext = SharkFunctions.GetActivityContext(curentActivity);	
				if(activityContext.size()!=0){
					curentActivity.set_process_context(sharkTransaction, processContextMap);
				}	
				DBManagement dbm = new DBManagement();
				dbm.SaveVariableValuesToDB(pack, wfProcess,processContextMap);				
			}
			sharkTransaction.commit();

			status = true;
		}catch(Throwable throwable)
		{
			log.error("Error in Update process: "+throwable.getMessage(),throwable);
			if(sharkTransaction!=null){
				try
				{
					Shark.getInstance().emptyCaches(sharkTransaction);
				}catch (Exception e)
				{
					log.error(e.getMessage(),e);
				}
				try
				{
					sharkTransaction.rollback();
				}catch(Exception e)
				{
					log.error(e.getMessage(),e);
				}
			}								
		}finally
		{
			if(sharkTransaction!=null){
				try
				{
					Shark.getInstance().unlockProcesses(sharkTransaction);
				}catch (Exception e)
				{
					log.error(e.getMessage(),e);
				}
				try
				{
					sharkTransaction.release();
				}catch(Exception e)
				{
					log.error(e.getMessage(),e);
				}
			}								
		}		

		return status;
					}


	/**
	 * This function search process.<br>
	 * Method <code>pd.search(...)</code> searches process using four parameters.<br>
	 * Those parameters are:<br>
	 * <ul>
	 * 	<li>searchVar</li>
	 * 	<li>sProcessDefId</li>
	 * 	<li>actDefVar</li>
	 * 	<li>processState</li>
	 * </ul>
	 * 
	 * One of the fields in <code>searchVar</code> is for example: <br>
	 * <code>UNIQUE_ID</code> as a key and his correspond value 1234.<br>
	 * Then 1234 will be a value which will be treated as a condition.<br>
	 * 
	 * @param searchVar HashMap with properties for searching process.
	 * @param sProcessDefId parameter passed to search engine to look for process with particular ID.
	 * @param actDefVar parameter passed to search engine with information about searching process variables.
	 * @param processState parameter passed to search engine with selected process state. 
	 * It is translated into the "procStateSelect" search parameter.
	 * @return context map of the first found process, or null if none was found
	 * @throws Exception */

	public static Map<String, Object> SearchProces(HashMap<String, String> searchVar, String sProcessDefId,String actDefVar,String processState)
			throws Exception
			{
		log.trace("************************* SearchProces(HashMap<String, String>, sProcessDefId="+sProcessDefId+", actDefVar="+actDefVar+", processState="+processState+") ********************");

		String processID="";
		Map<String, Object> mapa  = null;

		try{						
			ProcessData pd = new ProcessData();

			WorkflowProcess wp = null;
			Package pack  = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
			wp = pack.getWorkflowProcess(sProcessDefId);

			HashMap<String, String> hmAdSearchVar = new HashMap<String, String>();
			ArrayList<String> activeProcVar = new ArrayList<String>();
			ArrayList<String> activeDefVar = new ArrayList<String>();
			// The single activity definition variable is passed as a one-element list. The process
			// variable list stays empty.
			activeDefVar.add(actDefVar);
			hmAdSearchVar.putAll(searchVar);

			hmAdSearchVar.put("procDefId",sProcessDefId);
			// Names are matched case-insensitively. Any other value adds no procStateSelect entry,
			// so processes of every state are searched. A null processState throws inside the try,
			// which is logged, and null is returned.
			if(processState.compareToIgnoreCase("STATEPREFIX_OPEN")==0) hmAdSearchVar.put("procStateSelect","open*");
			if(processState.compareToIgnoreCase("STATEPREFIX_CLOSED")==0)hmAdSearchVar.put("procStateSelect","closed*");
			if(processState.compareToIgnoreCase("STATEPREFIX_OPEN_NOT_RUNNING")==0)hmAdSearchVar.put("procStateSelect","open.not_running*");
			if(processState.compareToIgnoreCase("STATE_CLOSED_ABORTED")==0)hmAdSearchVar.put("procStateSelect","closed.aborted*");
			if(processState.compareToIgnoreCase("STATE_CLOSED_COMPLETED")==0)hmAdSearchVar.put("procStateSelect","closed.completed*");
			if(processState.compareToIgnoreCase("STATE_CLOSED_TERMINATED")==0)hmAdSearchVar.put("procStateSelect","closed.terminated*");	
			if(processState.compareToIgnoreCase("STATE_OPEN_NOT_RUNNING_NOT_STARTED")==0)hmAdSearchVar.put("procStateSelect","open.not_running.not_started*");
			if(processState.compareToIgnoreCase("STATE_OPEN_NOT_RUNNING_SUSPENDED")==0)hmAdSearchVar.put("procStateSelect","open.not_running.suspended*");
			if(processState.compareToIgnoreCase("STATE_OPEN_RUNNING")==0)hmAdSearchVar.put("procStateSelect","open.running*");

			ArrayList<AdvanceSearchResult> proces = null;					
			//uruchomienie wyszukiwania dla schedulera
			proces = pd.search(activeProcVar, activeDefVar, hmAdSearchVar,wp);
			// Only the first hit is used. If several processes match, the others are ignored and
			// the order depends on pd.search.
			if(proces!=null&&proces.size()>0){
				processID = proces.get(0).getProcessId();
				log.debug("processID: ".concat(processID));					
				log.debug("Znaleziono proces");											
				mapa = SharkClientFunctions.getProcessContextMap(processID);
			}else
				log.error("Error in Search process: metoda pd.search(...) zwrocila null");				

		}catch(Throwable throwable)
		{
			log.error("Error in Search process: "+throwable.getMessage(),throwable);
		}		

		return mapa;
			}



	/**
	 * This function execute query using <code>executeQuery (query)</code> method.
	 * Queries are stored in database, in custom table.<br>
	 * Name of table is set in <code>sTableName</code>.
	 * @param processid
	 * @param queryName
	 * @param sTableName
	 * @return result of query
	 */

	public static String getQueryFromDB(String processid,String queryName,String sTableName)
	{
		log.trace("************************* getQueryFromDB(processid="+processid+", queryName="+queryName+", sTableName="+sTableName+") ********************");

				String queryResult = "";
				try
				{
					// The table name is concatenated into the SQL text because a placeholder can
					// only bind values, not identifiers. processid and name are bound as
					// parameters.
					String query = "SELECT query FROM "+sTableName+" where processid=? and name=?";
					ArrayList<HashMap<String, Object>> result = executePreparedQuery(query, processid, queryName);
					// If no row matches, the empty string is returned. If the query column is
					// null, toString() throws; that is caught below and "" is returned as well.
					if(result.size()>0 && result.get(0)!=null)
					{
						queryResult = result.get(0).get("query").toString();
					}
				}catch(SQLException e)
				{
					log.error("Problem getting connection",e);

				}catch(NamingException e)
				{
					log.error(e.getMessage(),e);
				}
				catch(Exception e)
				{
					log.error(e.getMessage(),e);
				}		 
				return queryResult;
	}

	/**
	 * Runs a parameterised query on a pooled connection and copies every row into a map before the
	 * connection is closed. The caller gets no open JDBC resources.
	 */
	private static ArrayList<HashMap<String, Object>> executePreparedQuery(String query, String... params) throws SQLException, NamingException
	{
		Connection connection = null;
		try {
			final DataSource dataSource = DataSourceFactory.getDataSource();
			connection = dataSource.getConnection();
			log.debug(query);
			PreparedStatement stmt = connection.prepareStatement(query);
			// Parameters are bound in order: params[0] goes to the first "?", and so on. Every
			// value is bound as a string.
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i+1, params[i]);
			}
			ResultSet rs = stmt.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
			while (rs.next()) {
				HashMap<String, Object> oneResult = new HashMap<String, Object>();
				for (int i = 0; i < metaData.getColumnCount(); i++) {
					String colLabel = metaData.getColumnLabel(i+1);
					// Rows are keyed by column label, so selecting two columns with the same label
					// leaves one entry per row.
					oneResult.put(colLabel, rs.getObject(colLabel));
				}
				result.add(oneResult);
			}
			return result;
		} finally {
			// Closing the connection in finally also runs when the query throws, so the pooled
			// connection is always returned.
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * This function execute query
	 * @param query as String
	 * @return ArrayList<HashMap<String, Object>> with result of query
	 * @throws SQLException
	 * @throws NamingException 
	 */
	public static ArrayList<HashMap<String, Object>> executeQuery(String query) throws SQLException, NamingException
	{
		log.trace("************************* executeQuery(query="+query+") ********************");

		Connection connection = null;
		ArrayList<HashMap<String, Object>> result = null;
		try {
			final DataSource dataSource = DataSourceFactory.getDataSource();
			connection = dataSource.getConnection();
			log.debug(query);
			// The whole result set is read into memory before the finally closes the connection.
			// Large results are therefore held fully in memory.
			result = executeQuery(connection, query);
		} catch (SQLException e) {
			// SQLException is rethrown unchanged; the catch only lets the finally close the
			// connection first.
			throw e;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		return result;
	}

	/**
	 * This function execute query
	 * @param query as String
	 * @return ArrayList<HashMap<String, Object>> with result of query
	 * @throws SQLException
	 */
	public static ArrayList<HashMap<String, Object>> executeQuery(Connection connection,
			String query) throws SQLException {
		log.trace("************************* executeQuery(Connection, query="+query+") ********************");

		Statement stmt = connection.createStatement();
		try {
		log.debug(query);
		// The query text is executed as given, with no parameter binding.
		ResultSet rs = stmt.executeQuery(query);

		ResultSetMetaData metaData = rs.getMetaData();
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		while (rs.next()) {
			HashMap<String, Object> oneResult = new HashMap<String, Object>();
			// JDBC columns are 1-based, so index i is shifted by one. With three columns, i = 0..2
			// reads columns 1..3.
			for (int i = 0; i < metaData.getColumnCount(); i++) {
				String colLabel = metaData.getColumnLabel(i+1);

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
