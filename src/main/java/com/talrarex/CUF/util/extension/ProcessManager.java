/*
 * Drives workflow process operations for a user through the Shark engine together with
 * Hibernate-mapped tables: creating a process after a rights check, finding the open activity
 * assigned to a user, adding and removing comments, and deleting a process with its index-table
 * rows. Shark work runs in `SharkTransaction` objects or admin connections opened with credentials
 * from Shark properties and `SystemProperties`, while assignment checks, comments and index
 * cleanup use separate Hibernate transactions. `addCommentToProcess` depends on
 * `getOpenActivityIdFromProcess`, and both use `isUserAssignendToActivity`.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.SharkUtils;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ProcessManager {

	private static Logger log = Logger.getLogger(ProcessManager.class);
	
	/**
	 * Runs `createProcess` only when `canCreateProcess` allows it; otherwise it throws "no rights"
	 * without touching Shark.
	 */
	public String createProcessWithCheckRights(String processDefId, String userId, Map<String, String> variables) throws Exception {
		if (canCreateProcess(processDefId, userId)) {
			return createProcess(processDefId, userId, variables);
		} else {
			throw new Exception("no rights");
		}
	}

	/**
	 * Returns the key of the first open activity in the process that the user is assigned to, or
	 * throws "no tasks".
	 */
	public String getOpenActivityIdFromProcess(String processId,
			String userId) throws Exception {		
		SharkTransaction st = null;
		ExecutionAdministration ea = null;
		try{
			st = Shark.getInstance().createTransaction();
			
			// The admin username comes from a Shark property with any double quotes stripped, and
			// the password comes from system parameters; `connect` ties the session to transaction
			// `st`.
			String username= Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
			
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);

			WfProcess wfProcess = ea.getProcess(st, processId);
			
			WfActivityIterator wai = wfProcess.get_activities_in_state(st,"open.running");
			int actCount = wai.how_many(st);
			
			//Jezeli brak aktywnosci w stanie running sprawdzam czy jest jakas not started
			if( actCount == 0){				
				wai = wfProcess.get_activities_in_state(st,"open.not_running.not_started");
				actCount = wai.how_many(st);
				
				//Jezeli tez brak to szukam suspended
				if( actCount == 0){				
					wai = wfProcess.get_activities_in_state(st,"open.not_running.suspended");
					actCount = wai.how_many(st);
				}
			}
			
			if (actCount == 0){
				throw new Exception("no tasks");
			} else {
				WfActivity act = null;
				// Walks at most `actCount` activities and stops at the first one that
				// `isUserAssignendToActivity` confirms.
				for (int i = 0; i < actCount; i++){
					WfActivity a = wai.get_next_object(st);
					
					if (isUserAssignendToActivity(userId, processId, a.key())){
						act = a;
						break;
					}
				}
				
				if (act == null){
					throw new Exception("no tasks");
				}	
				
							
				// On success it disconnects before committing. On failure the catch disconnects
				// and only logs a disconnect error, so the original exception is the one rethrown.
				ea.disconnect(st);
				st.commit();
				return act.key();
			}
		} catch (Exception e){
			if (ea != null) {
				try {
					ea.disconnect(st);
				} catch (Exception de) {
					log.error(de, de);
				}
			}
			throw e;
		} finally {
			// Runs on both paths and unlocks the processes held by `st` before releasing it.
			Shark.getInstance().unlockProcesses(st);
			st.release();
		}
	}

	/**
	 * Creates and starts a process of the given definition, seeds it with defaults, and applies
	 * the caller's variables, all in one Shark transaction. It returns the new process key.
	 */
	private String createProcess(String processDefId,
			String userId, Map<String, String> variables) throws Exception {
		SharkTransaction sharkTransaction = null;
		try {	
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(processDefId);
			sharkTransaction = Shark.getInstance().createTransaction();
			WfProcess proc = SharkUtils.getSharkConnection().createProcess(sharkTransaction, pack.getId(), processDefId);
			Tools.SetDefaultVariablesForCreateProcess(sharkTransaction, userId, proc, processDefId, pack);
			
			Map<String, String> processContextMap = proc.process_context(sharkTransaction);
			
			if (variables!=null){
				// `putAll` applies the caller's values over the defaults, so for a duplicate key
				// the caller's value wins; a null map leaves the defaults unchanged.
				processContextMap.putAll(variables);
			}
			
			proc.set_process_context(sharkTransaction, processContextMap);
			
			// Started only after the merged context is stored, so the process begins with those
			// variables.
			proc.start(sharkTransaction);
			
			DBManagement dbManagament = new DBManagement();
			// Variable values are saved in the same Shark transaction before commit, so they are
			// committed together with the new process.
			dbManagament.SaveVariableValuesToDB(sharkTransaction, pack, proc, null);
			String processId = proc.key(sharkTransaction);
			sharkTransaction.commit();
			return processId;
		} catch (Exception e) {
			log.error(e,e);
			throw e;
		} finally {
			if (sharkTransaction != null) {
				// Clears the transaction whether or not the commit was reached.
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}	
	}

	/**
	 * Checks the right named `system.workflow.processes.create.` plus the definition id. A
	 * negative result denies creation, and zero or above allows it.
	 */
	private boolean canCreateProcess(String processDefId, String userId)
			throws SQLException {

		int right = Authorization.checkRight("system.workflow.processes.create." + processDefId, userId, false, false);
		if (right < 0){			
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Attaches the comment to the user's current open activity. Lookup failures propagate as
	 * exceptions, and if the user is not assigned it throws "no tasks" without saving.
	 */
	public void addCommentToProcess(String processId, String comment,
			String userId) throws Exception {
		
		CommentsTable ct = new CommentsTable();
		String actId = getOpenActivityIdFromProcess(processId, userId);
		
		if (isUserAssignendToActivity(userId, processId, actId)){			
			ct.setActivityId(actId);
			ct.setProcessId(processId);
			ct.setComment(comment);
			// Stored as epoch milliseconds; `removeCommentFromProcess` uses this value to find the
			// newest comment.
			ct.setTimestamp((new Date()).getTime());
			ct.setUserId(userId);
			DBManagement dbm = new DBManagement();
			dbm.addComments(ct);
		} else {
			throw new Exception("no tasks");
		}		
	}
	
	/**
	 * Counts rows in `assignmentstable` that match all three ids, reading the count as a
	 * `BigInteger`. Any nonzero count returns true.
	 */
	public boolean isUserAssignendToActivity(String userId, String processId, String activityId) throws Exception{		
		Session hs = null;
	    Transaction tx = null;
	    try
	    {
	        hs = HibernateUtil.getSessionFactory().getCurrentSession();
	        tx = hs.beginTransaction();
	        
			String query = "select count(*) from assignmentstable where ";
			query += "activityid=:activityId and ";
			query += "activityprocessid=:processId and ";
			query += "resourceid=:userId ";	
			SQLQuery sql = hs.createSQLQuery(query);
			sql.setString("activityId", activityId);
			sql.setString("processId", processId);
			sql.setString("userId", userId);
			
			BigInteger count = (BigInteger) sql.uniqueResult();
        
	        tx.commit();
	        if(count.intValue() != 0){
	        	return true;
	        } else {
	        	return false;
	        }
	    }
	    catch(Exception e)
	    {
	        if(tx != null && tx.isActive())
	            tx.rollback();
	        log.error(e,e);
	        throw e;
	    }
	    finally
	    {
	        if(hs != null && hs.isOpen())
	        {
	            hs.close();
	        }
	    }
		
	}

	/**
	 * Deletes only this user's most recent comment on the process, and throws "no tasks" when
	 * there is none.
	 */
	public void removeCommentFromProcess(String processId, String userId) throws Exception{		
		Session hs = null;
	    Transaction tx = null;
	    try
	    {
	        hs = HibernateUtil.getSessionFactory().getCurrentSession();
	        tx = hs.beginTransaction();
	        
	        Criteria crit = hs.createCriteria(CommentsTable.class);
	        crit.add(Restrictions.eq("userId", userId));
	        crit.add(Restrictions.eq("processId", processId));
	        // Ordering by newest first with a limit of one keeps `uniqueResult` to a single row
	        // even when the user has several comments.
	        crit.addOrder(Order.desc("timestamp"));
	        crit.setMaxResults(1);
	        CommentsTable ct = (CommentsTable)crit.uniqueResult();
	        if(ct == null){
	        	throw new Exception("no tasks");
	        }
	        hs.delete(ct);
	        tx.commit();
	    }
	    catch(Exception e)
	    {
	        if(tx != null && tx.isActive())
	            tx.rollback();
	        log.error(e,e);
	        throw e;
	    }
	    finally
	    {
	        if(hs != null && hs.isOpen())
	        {
	            hs.close();
	        }
	    }		
	}

	/**
	 * Aborts the process if it is still open, deletes its row from the definition's index table,
	 * and then has Shark delete the process itself.
	 */
	public void deleteProcess(String processId) throws Exception {
		String username= Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
		String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
		
		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		// Connects without a transaction; the outer finally always disconnects, including when a
		// step below throws.
		ea.connect(username, password, "KlientTestowy", null);
		try {

		WfProcess wfProcess = ea.getProcess(processId);
		
		log.debug("Deleting process: " + processId);
		
		// States beginning with "open" are aborted before `deleteClosedProcess` is called at the
		// end.
		if (wfProcess.state().startsWith("open")){
			log.debug("Aborting process.");
			wfProcess.abort();
		}		
		
        String sProcMgrName = wfProcess.manager().name();

        AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
        // The definition id is resolved from the process manager's name and is used to pick the
        // index table.
        String procDefId = am.getProcessMgrProcDefId( sProcMgrName );
        
		DBManagement dbm = new DBManagement();
		
		String sIndecesTable = dbm.GetProcessTypesTable(procDefId);
		
		// The table name comes from `DBManagement` and is concatenated, and only the process id is
		// bound.
		String query = "delete from " + sIndecesTable + " where processid = :processId";
		
		Session hs = null;
	    Transaction tx = null;
	    try
	    {
	        hs = HibernateUtil.getSessionFactory().getCurrentSession();
	        tx = hs.beginTransaction();
	        
			SQLQuery sql = hs.createSQLQuery(query);
			sql.setString("processId", processId);
			sql.executeUpdate();
			
			tx.commit();
	    }
	    catch(Exception e)
	    {
	        if(tx != null && tx.isActive())
	            tx.rollback();
	        log.error(e,e);
	        throw e;
	    }
	    finally
	    {
	        if(hs != null && hs.isOpen())
	        {
	            hs.close();
	        }
	    }				
    
		// Runs only after the index rows are deleted and committed; if that delete fails, the
		// exception propagates and this call is skipped.
		ea.deleteClosedProcess(processId);		
		} finally {
			ea.disconnect();
		}
	}
	
	/**
	 * Scans every workflow process definition and returns the id of the first one whose name
	 * equals `name`, or null when none match.
	 */
	public String getProcessDefIdByProcessName(String name){		
		DBManagement dbm = new DBManagement();	
		List<WorkflowProcess> processes = SharkFunctions.getPackageManager().getAllWorkflowProcesses();
			
		for(WorkflowProcess process: processes){
			if(process.getName().equals(name)){
				return process.getId();
			}
		}
		
		return null;		
	}		
}
