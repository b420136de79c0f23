/*
 * Wraps the Shark workflow engine API in static helpers that look up processes, activities and
 * assignments, read and write process contexts and activity results, and resolve the XPDL
 * definitions behind running instances. Most lookups come in pairs: one overload works inside the
 * caller's SharkTransaction and leaves the commit to the caller. The other opens its own
 * transaction, commits it, rolls back and logs on failure, and unlocks and releases it in a
 * finally block, returning null, false or an empty value instead of throwing. Many single engine
 * calls are retried up to iTryCnt times with a 500 ms pause between attempts. Two definition-id
 * lookups use native SQL through a Hibernate session instead of Shark.
 */
package com.talrarex.util;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.enhydra.shark.xpdl.elements.WorkflowProcessWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfbase.InvalidQuery;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;

public class SharkFunctions {

	public static Logger			log			= Logger.getLogger(SharkFunctions.class);
	/**
	 * Every retry loop in this class reads this counter, so changing it changes the attempt count
	 * for all of them. The full stack trace is logged only when the loop index equals 4, and that
	 * is the final attempt only while this stays 5.
	 */
	public static int 				iTryCnt		= 5;

	/**
	 * Opens its own transaction and connects the execution administration with the scheduler tool
	 * agent credentials. It finds the activity with the retrying GetWfActivity, reads its process
	 * context with the retrying GetActivityContext, and commits. Any exception, including a
	 * missing credential property, is logged, caches are emptied, the transaction is rolled back
	 * and null is returned; the finally block hands the transaction to ClearSharkTransaction.
	 */
	public static Map<String,Object> getActivityContext(String sProcessId, String sActivityId) {
		SharkTransaction sharkTransaction = null;

		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			Shark shark = Shark.getInstance();
			Properties sharkProperties = shark.getProperties();
			ExecutionAdministration executionAdministration = shark.getAdminInterface().getExecutionAdministration();

			// Both properties must be set, since replaceAll on a missing one throws. Double quote
			// characters are removed, so a value written as "name" in the properties yields name.
			String executionAdministrationUserName = sharkProperties.getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String executionAdministrationUserPassword = sharkProperties.getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			executionAdministration.connect(sharkTransaction, executionAdministrationUserName, executionAdministrationUserPassword, "KlientTestowy", null);

			WfActivity wfActivity = GetWfActivity(sharkTransaction, executionAdministration, sProcessId, sActivityId);
			// Disconnects right after the lookup; the context is then read through the activity
			// object, still in the same transaction.
			executionAdministration.disconnect(sharkTransaction);

			Map<String, Object> mActivityContext = GetActivityContext(sharkTransaction, wfActivity);
			//aby potwierdzic transakcje
			sharkTransaction.commit();
			return mActivityContext;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The null check covers a failure inside createTransaction itself, where there is no
			// transaction to roll back.
			if (sharkTransaction != null) {
				try {
					Shark.getInstance().emptyCaches(sharkTransaction);
					sharkTransaction.rollback();
				} catch (TransactionException te) {
					log.error(te.getMessage(), te);
				}
			}
			return null;
		}
		finally
		{
			if(sharkTransaction != null)
				ClearSharkTransaction(sharkTransaction);
		}
	}

	/**
	 * Does the same lookup as getActivityContext, but in the caller's transaction, and it writes
	 * instead of reads: the given map is passed to set_process_context. Only the activity lookup
	 * is retried. Nothing is caught or committed here, so exceptions reach the caller, which must
	 * commit or roll back.
	 */
	public static void setActivityContext(SharkTransaction sharkTransaction, String sProcessId, String sActivityId, Map<String,Object> mActivityContext) throws BaseException, InvalidData, UpdateNotAllowed, ConnectFailed, NotConnected {
		Shark shark = Shark.getInstance();
		Properties sharkProperties = shark.getProperties();
		ExecutionAdministration executionAdministration = shark.getAdminInterface().getExecutionAdministration();

		String executionAdministrationUserName = sharkProperties.getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
		String executionAdministrationUserPassword = sharkProperties.getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
		executionAdministration.connect(sharkTransaction, executionAdministrationUserName, executionAdministrationUserPassword, "KlientTestowy", null);

		WfActivity wfActivity = GetWfActivity(sharkTransaction, executionAdministration, sProcessId, sActivityId);
		executionAdministration.disconnect(sharkTransaction);

		wfActivity.set_process_context(sharkTransaction, mActivityContext);
	}

	/**
	 * Runs the transactional setActivityContext in a new transaction and commits it. Returns true
	 * only after a successful commit. On any exception it logs, empties caches, rolls back and
	 * returns false.
	 */
	public static boolean setActivityContext(String sProcessId, String sActivityId, Map<String,Object> mActivityContext) {
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			setActivityContext(sharkTransaction, sProcessId, sActivityId, mActivityContext);
			sharkTransaction.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (sharkTransaction != null) {
				try {
					Shark.getInstance().emptyCaches(sharkTransaction);
					sharkTransaction.rollback();
				} catch (TransactionException te) {
					log.error(te.getMessage(), te);
				}
			}
			return false;
		}
		finally {
			if (sharkTransaction != null) {
				ClearSharkTransaction(sharkTransaction);
			}
		}
		return true;
	}

	/**
	 * Calls set_process_context up to iTryCnt times and stops at the first success. With the
	 * default of 5, a call that always fails makes five attempts and sleeps 2.5 s in total. Each
	 * failure is logged and swallowed; the boolean tells the caller whether any attempt returned
	 * normally.
	 */
	public static boolean SetProcessContext(SharkTransaction st,WfProcess wfProcess,Map processCtx)
	{
		log.debug("SetProcessContext");
		boolean bRet = false;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try set reult for process:"+i);
				wfProcess.set_process_context(st,processCtx);
				log.debug("Try set reult for process OK:"+i);
				bRet = true;
				break;
			}
			catch(BaseException e)
			{
				log.error("BaseException:"+i+": "+e.getMessage());
				// Every failed attempt logs only its message; the stack trace is added once, on
				// the pass with index 4.
				if(i==4)//0-based
					log.error("BaseException:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			catch(InvalidData e)
			{
				log.error("InvalidData:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("InvalidData:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			// Reached only after a failed attempt, because success breaks out of the loop before
			// the pause. An interrupt is logged and the loop moves on to the next attempt.
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("SetProcessContext OK");
		return bRet;
	}
	/**
	 * Uses the same retry and logging policy as the overload above, but calls the
	 * set_process_context variant that takes no transaction argument.
	 */
	public static boolean SetProcessContext(WfProcess wfProcess,Map processCtx)
	{
		log.debug("SetProcessContext");
		boolean bRet = false;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try set reult for process:"+i);
				wfProcess.set_process_context(processCtx);
				log.debug("Try set reult for process OK:"+i);
				bRet = true;
				break;
			}
			catch(BaseException e)
			{
				log.error("BaseException:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("BaseException:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			catch(InvalidData e)
			{
				log.error("InvalidData:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("InvalidData:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("SetProcessContext OK");
		return bRet;
	}
	/**
	 * Passes the map to set_result with the same policy as SetProcessContext: up to iTryCnt
	 * attempts, a 500 ms pause after each failure, and true only if one attempt returned normally.
	 */
	public static boolean SetActivityResult(SharkTransaction st,WfActivity wfActivity,Map activityCtx)
	{
		log.debug("SetActivityResult");
		boolean bRet = false;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try set reult for activity:"+i);
				wfActivity.set_result(st,activityCtx);
				log.debug("Try set reult for activity OK:"+i);
				bRet = true;
				break;
			}
			catch(BaseException e)
			{
				log.error("BaseException:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("BaseException:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			catch(InvalidData e)
			{
				log.error("InvalidData:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("InvalidData:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("SetActivityResult OK");
		return bRet;
	}
	/**
	 * Variant of the method above without a transaction argument, with an identical retry and
	 * logging pattern.
	 */
	public static boolean SetActivityResult(WfActivity wfActivity,Map activityCtx)
	{
		log.debug("SetActivityResult");
		boolean bRet = false;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try set reult for activity:"+i);
				wfActivity.set_result(activityCtx);
				log.debug("Try set reult for activity OK:"+i);
				bRet = true;
				break;
			}
			catch(BaseException e)
			{
				log.error("BaseException:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("BaseException:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			catch(InvalidData e)
			{
				log.error("InvalidData:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("InvalidData:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
				bRet = false;
			}
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("SetActivityResult OK");
		return bRet;
	}

	/**
	 * Opens a transaction just for the retrying overload, commits it, and releases it through
	 * ClearSharkTransaction. A failure during the read or the commit rolls back and yields null. A
	 * failure to create the transaction is logged by the outer catch and also yields null.
	 */
	public static Map GetActivityContext(WfActivity wfActivity)
	{
		Map activityCtx = null;
		try
		{
			SharkTransaction t = Shark.getInstance().createTransaction();
			try
			{
				activityCtx = GetActivityContext( t,  wfActivity);
				t.commit();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(),e1);
				activityCtx = null;
				try
				{
					t.rollback();
				}
				catch(TransactionException te)
				{
					log.error(te.getMessage(),te);
				}
			}
			finally
			{
				ClearSharkTransaction(t);
			}
			log.debug("GetActivityContext OK");
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		return activityCtx;
	}
	/**
	 * Reads process_context up to iTryCnt times and returns the first map obtained. If every
	 * attempt throws, it returns null instead of raising, so callers must treat null as failure.
	 */
	public static Map GetActivityContext(SharkTransaction t,WfActivity wfActivity)
	{
		log.debug("GetActivityContext");
		Map activityCtx = null;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try GetActivityContext for activity:"+i);
				activityCtx = wfActivity.process_context(t);
				log.debug("Try GetActivityContext activity OK:"+i);
				break;
			}
			catch(BaseException e)
			{
				log.error("BaseException:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("BaseException:"+i+": "+e.getMessage(),e);
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
			}
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("GetActivityContext OK");
		return activityCtx;
	}
	/**
	 * Process counterpart of GetActivityContext(WfActivity): own transaction and commit, null on
	 * failure, and release in the finally block.
	 */
	public static Map GetProcessContext(WfProcess wfProcess)
	{
		log.debug("GetProcessContext");
		Map processCtx = null;
		try
		{
			SharkTransaction t = Shark.getInstance().createTransaction();
			try
			{
				processCtx = GetProcessContext( t,  wfProcess);
				t.commit();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(),e1);
				processCtx = null;
				try
				{
					t.rollback();
				}
				catch(TransactionException te)
				{
					log.error(te.getMessage(),te);
				}
			}
			finally
			{
				ClearSharkTransaction(t);
			}
			log.debug("GetProcessContext OK");
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		return processCtx;
	}
	/**
	 * Reads the process's process_context with the same retry loop; returns null after iTryCnt
	 * failed attempts.
	 */
	public static  Map GetProcessContext(SharkTransaction t,WfProcess wfProcess)
	{
		log.debug("GetProcessContext");
		Map processCtx = null;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try GetProcessContext for activity:"+i);
				processCtx = wfProcess.process_context(t);
				log.debug("Try GetProcessContext activity OK:"+i);
				break;
			}
			catch(BaseException e)
			{
				log.error("BaseException:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("BaseException:"+i+": "+e.getMessage(),e);
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
			}
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("GetProcessContext OK");
		return processCtx;
	}
	/**
	 * Connects the execution administration as the default administrator from the Shark properties
	 * and fetches the activity by process and activity key. It disconnects in a finally block, so
	 * the connection is dropped even when getActivity throws. These credentials are used as read,
	 * without the quote stripping applied to the scheduler credentials. If either property is
	 * blank, only a fatal log entry is written and null is returned.
	 */
	public static WfActivity getWfActivity(SharkTransaction sharkTransaction, String sProcessId, String sActivityId) throws BaseException, ConnectFailed, NotConnected {
		Shark shark = Shark.getInstance();
		String sSharkAdminUserName = shark.getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME");
		String sSharkAdminPassword = shark.getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD");
		WfActivity wfActivity = null;
		if (StringUtils.isBlank(sSharkAdminUserName) == false && StringUtils.isBlank(sSharkAdminPassword) == false) {
			ExecutionAdministration executionAdministration = null;
			try {
				executionAdministration = shark.getAdminInterface().getExecutionAdministration();
				executionAdministration.connect(sharkTransaction, sSharkAdminUserName, sSharkAdminPassword, "KlientTestowy", null);
				wfActivity = executionAdministration.getActivity(sharkTransaction, sProcessId, sActivityId);
			} finally {
				executionAdministration.disconnect(sharkTransaction);
			}
		} else {
			log.fatal("Nie zdefiniowano parametrów: DEFAULT_ADMINISTRATOR_USERNAME i DEFAULT_ADMINISTRATOR_PASSWORD w pliku konfiguracyjnym silnika Shark!");
		}
		
		return wfActivity;
	}
	/**
	 * Standard self-contained wrapper: new transaction, delegate, commit. On any Throwable it
	 * logs, empties caches and rolls back; in finally it unlocks processes and releases the
	 * transaction. Each cleanup call sits in its own try, so one failing still lets the others
	 * run; null is returned on failure.
	 */
	public static WfActivity getWfActivity(String sProcessId, String sActivityId) {
		WfActivity wfActivity = null;
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			wfActivity = getWfActivity(sharkTransaction, sProcessId, sActivityId);
			sharkTransaction.commit();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return wfActivity;
	}
	/**
	 * Runs the retrying GetWfActivity in a fresh transaction and returns null on failure. The
	 * ExecutionAdministration is used as given: it is neither connected nor disconnected here, so
	 * the caller manages its connection.
	 */
	public static WfActivity GetWfActivity(ExecutionAdministration ea, String processId,String activityId)
	{
		log.debug("GetWfActivity");
		WfActivity wfActivity = null;
		try
		{
			SharkTransaction t = Shark.getInstance().createTransaction();
			try
			{
				wfActivity = GetWfActivity( t,  ea, processId, activityId);
				t.commit();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(),e1);
				wfActivity = null;
				try
				{
					t.rollback();
				}
				catch(TransactionException te)
				{
					log.error(te.getMessage(),te);
				}
			}
			finally
			{
				ClearSharkTransaction(t);
			}
			log.debug("GetProcessContext OK");
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}

		log.debug("GetWfActivity OK for: processId:"+processId + " activityId:"+activityId);
		return wfActivity;
	}
	/**
	 * Asks the administration for the activity up to iTryCnt times. NotConnected is retried like
	 * any other error, so a disconnected administration uses up every attempt, with 2.5 s of
	 * pauses at the default count, before null is returned.
	 */
	public static WfActivity GetWfActivity(SharkTransaction t,ExecutionAdministration ea, String processId,String activityId)
	{
		log.debug("GetWfActivity for: processId:"+processId + " activityId:"+activityId);
		WfActivity wfActivity = null;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try GetWfActivity:"+i);
				wfActivity = ea.getActivity(t, processId, activityId);
				log.debug("Try GetWfActivity OK:"+i);
				break;
			}
			catch(BaseException e)
			{
				log.error("BaseException:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("BaseException:"+i+": "+e.getMessage(),e);
				wfActivity = null;
			}
			catch(NotConnected e)
			{
				log.error("NotConnected:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("NotConnected:"+i+": "+e.getMessage(),e);
				wfActivity = null;
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
				wfActivity = null;
			}
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("GetWfActivity OK for: processId:"+processId + " activityId:"+activityId);
		return wfActivity;
	}

	/**
	 * Process counterpart of getWfActivity: connects with the default administrator credentials,
	 * calls getProcess, and disconnects in finally. Blank credentials give a fatal log entry and
	 * null.
	 */
	public static WfProcess getWfProcess(SharkTransaction sharkTransaction, String sProcessId) throws BaseException, ConnectFailed, NotConnected {
		Shark shark = Shark.getInstance();
		String sSharkAdminUserName = shark.getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME");
		String sSharkAdminPassword = shark.getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD");
		WfProcess wfProcess = null;
		if (StringUtils.isBlank(sSharkAdminUserName) == false && StringUtils.isBlank(sSharkAdminPassword) == false) {
			ExecutionAdministration executionAdministration = null;
			try {
				executionAdministration = shark.getAdminInterface().getExecutionAdministration();
				executionAdministration.connect(sharkTransaction, sSharkAdminUserName, sSharkAdminPassword, "KlientTestowy", null);
				wfProcess = executionAdministration.getProcess(sharkTransaction, sProcessId);
			} finally {
				executionAdministration.disconnect(sharkTransaction);
			}
		} else {
			log.fatal("Nie zdefiniowano parametrów: DEFAULT_ADMINISTRATOR_USERNAME i DEFAULT_ADMINISTRATOR_PASSWORD w pliku konfiguracyjnym silnika Shark!");
		}
		return wfProcess;
	}
	
	/**
     * Pobiera ID definicji procesu dla danego ID 
     * 
     * @param processId ID procesu
     * @return ID definicji procesu
     */
	public static String getProcessDefId(final String processId) {
		// The join column on processdefinitions comes from NativeDatabase, which supplies the
		// database-specific object id column name. The row is matched on id against the bound :id
		// parameter.
		String query = "select processdefinitionid from processes p inner join processdefinitions pd on (p.processdefinition = pd."
				+ NativeDatabase.getSharkObjectIdColumnName() + ") where id = :id";

		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();

		try {
			SQLQuery sql = session.createSQLQuery(query);
			sql.setString("id", processId);
			sql.addScalar("processdefinitionid", StandardBasicTypes.STRING);

			// uniqueResult gives null when no row matches and throws when more than one does. That
			// exception is a RuntimeException, so it lands in the catch below.
			String definitionId = (String) sql.uniqueResult();

			transaction.commit();

			return definitionId;
		} catch (RuntimeException e) {
			// Rolls back the transaction begun above, logs the process id, and falls through to
			// return null.
			transaction.rollback();

			log.error("Wystąpił błąd podczas pobierania definicji procesu [" + processId + "]", e);
		}

		return null;
	}
	
	/**
     * Pobiera ID definicji procesu dla danego ID 
     * 
     * @param sharkTransaction Transakcja SharkTransaction
     * @param processId ID procesu
     * @return ID definicji procesu
     */
	public static String getProcessDefId(final SharkTransaction sharkTransaction, final String processId) {
		// Asks Shark's AdminMisc for the definition id inside the caller's transaction instead of
		// querying tables directly. A BaseException is logged and turned into null.
		AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
		try {
			return am.getProcessDefinitionId(sharkTransaction, processId);
		} catch (BaseException e) {
			log.error("Nie można pobrać definicji procesu", e);			
		}
		return null;
	}
	
	/**
     * Pobiera ID definicji aktywności dla ID aktywności
     * 
     * @param activityId ID aktywności
     * @return ID definicji aktywności
     */
	public static String getActivityDefId(final String processId, final String activityId) {
		// Reads activitydefinitionid from the activities row with the given activity id. It uses
		// the same session, transaction and null-on-error handling as getProcessDefId(String).
		String query = " select activitydefinitionid from activities a where a.id = :id";

		Session session = HibernateUtil.getSession();
		Transaction transaction = session.beginTransaction();

		try {
			SQLQuery sql = session.createSQLQuery(query);
			sql.setString("id", activityId);
			sql.addScalar("activitydefinitionid", StandardBasicTypes.STRING);

			String definitionId = (String) sql.uniqueResult();

			transaction.commit();

			return definitionId;
		} catch (RuntimeException e) {
			transaction.rollback();

			log.error("Wystąpił błąd podczas pobierania definicji zadania [" + activityId + "]", e);
		}

		return null;
	}
	
	/**
     * Pobiera ID definicji aktywności dla ID aktywności
     * 
     * @param activityId ID aktywności
     * @return ID definicji aktywności
     */
	public static String getActivityDefId(final SharkTransaction sharkTransaction, final String processId, final String activityId ) {
		// AdminMisc variant taking both the process and the activity key, run in the caller's
		// transaction; returns null if Shark throws BaseException.
		AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
		try {
			return am.getActivityDefinitionId(sharkTransaction, processId, activityId);
		} catch (BaseException e) {
			log.error("Nie można pobrać definicji zadania", e);			
		}
		return null;
	}
	/**
	 * Same wrapper pattern as getWfActivity(String), around getWfProcess; returns null on failure.
	 */
	public static WfProcess getWfProcess(String sProcessId) {
		WfProcess wfProcess = null;
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			wfProcess = getWfProcess(sharkTransaction, sProcessId);
			sharkTransaction.commit();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return wfProcess;
	}
	/**
	 * Runs the retrying GetWfProcess in its own transaction with an administration whose
	 * connection the caller manages; returns null on failure.
	 */
	public static WfProcess GetWfProcess(ExecutionAdministration ea, String processId)
	{
		log.debug("GetWfProcess");
		WfProcess wfProcess = null;
		try
		{
			SharkTransaction t = Shark.getInstance().createTransaction();
			try
			{
				wfProcess = GetWfProcess( t,  ea, processId);
				t.commit();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(),e1);
				wfProcess = null;
				try
				{
					t.rollback();
				}
				catch(TransactionException te)
				{
					log.error(te.getMessage(),te);
				}
			}
			finally
			{
				ClearSharkTransaction(t);
			}
			log.debug("GetProcessContext OK");
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		log.debug("GetWfProcess OK for: processId:"+processId );
		return wfProcess;
	}
	/**
	 * Retries ea.getProcess up to iTryCnt times with 500 ms pauses and returns null if every
	 * attempt fails.
	 */
	public static WfProcess GetWfProcess(SharkTransaction t,ExecutionAdministration ea, String processId)
	{
		log.debug("GetWfActivity for: processId:"+processId );
		WfProcess wfProcess = null;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try GetWfProcess:"+i);
				wfProcess = ea.getProcess(t,processId);
				log.debug("Try GetWfProcess OK:"+i);
				break;
			}
			catch(BaseException e)
			{
				log.error("BaseException:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("BaseException:"+i+": "+e.getMessage(),e);
				wfProcess = null;
			}
			catch(NotConnected e)
			{
				log.error("NotConnected:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("NotConnected:"+i+": "+e.getMessage(),e);
				wfProcess = null;
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
				wfProcess = null;
			}
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("GetWfProcess OK for: processId:"+processId );
		return wfProcess;
	}
	/**
	 * Retries ea.getAssignment for the given process, activity and user up to iTryCnt times, using
	 * the call without a transaction argument. Every BaseException is first logged as a warning;
	 * NotConnected and other exceptions are logged as errors. Null is returned when no attempt
	 * succeeds, which takes about 2.5 s with the default settings.
	 */
	public static WfAssignment GetWfAssignment(ExecutionAdministration ea, String processId, String activityId,String sUserName)
	{
		log.debug("GetWfActivity for: processId:"+processId + " activityId:"+activityId + " sUserName:"+sUserName);
		WfAssignment wfAssignment = null;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try WfAssignment:"+i);
				wfAssignment = ea.getAssignment(processId,activityId,sUserName);
				log.debug("Try WfAssignment OK:"+i);
				break;
			}
			catch(BaseException e)
			{
				log.warn("BaseWarning:"+i+": "+e.getMessage());
				if(i==4)//0-based
				{
					//Brak zadań do wykonania nie powinien być errorem a ostrzeżeniem, więc
					//gdy nie ma tekstu, tylko ostrzeżenie
					if(e.getMessage()==null)
						log.warn("Can not get WfAssignment:"+i+": "+e.getMessage());
					else
						log.error("BaseException:"+i+": "+e.getMessage(),e);
				}
				wfAssignment = null;
			}
			catch(NotConnected e)
			{
				log.error("NotConnected:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("NotConnected:"+i+": "+e.getMessage(),e);
				wfAssignment = null;
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
				wfAssignment = null;
			}
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("WfAssignment OK for: processId:"+processId + " activityId:"+activityId + " sUserName:"+sUserName);
		return wfAssignment;
	}
	/**
	 * Transactional version of the method above, used by getNextWfActivityForUser. It has the same
	 * retry and logging, so each activity with no assignment for the user costs every attempt and
	 * its pause.
	 */
	public static WfAssignment GetWfAssignment(SharkTransaction st, ExecutionAdministration ea, String processId, String activityId,String sUserName)
	{
		log.debug("GetWfActivity for: processId:"+processId + " activityId:"+activityId + " sUserName:"+sUserName);
		WfAssignment wfAssignment = null;
		for(int i=0;i<iTryCnt;i++)
		{
			try
			{
				log.debug("Try WfAssignment:"+i);
				wfAssignment = ea.getAssignment(st, processId,activityId,sUserName);
				log.debug("Try WfAssignment OK:"+i);
				break;
			}
			catch(BaseException e)
			{
				log.warn("BaseWarning:"+i+": "+e.getMessage());
				if(i==4)//0-based
				{
					//Brak zadań do wykonania nie powinien być errorem a ostrzeżeniem, więc
					//gdy nie ma tekstu, tylko ostrzeżenie
					if(e.getMessage()==null)
						log.warn("Can not get WfAssignment:"+i+": "+e.getMessage());
					else
						log.error("BaseException:"+i+": "+e.getMessage(),e);
				}
				wfAssignment = null;
			}
			catch(NotConnected e)
			{
				log.error("NotConnected:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("NotConnected:"+i+": "+e.getMessage(),e);
				wfAssignment = null;
			}
			catch(Exception e)
			{
				log.error("Exception:"+i+": "+e.getMessage());
				if(i==4)//0-based
					log.error("Exception:"+i+": "+e.getMessage(),e);
				wfAssignment = null;
			}
			try
			{
				Thread.sleep(500);//milisec
			}
			catch(InterruptedException e)
			{
				log.error("InterruptedException:"+i+": "+e.getMessage(),e);
			}
		}
		log.debug("WfAssignment OK for: processId:"+processId + " activityId:"+activityId + " sUserName:"+sUserName);
		return wfAssignment;
	}

	/**
	 * Calls Shark's unlockProcesses and then release on the transaction. The two steps are caught
	 * separately, so release still runs when unlocking fails. Only a TransactionException from
	 * release is caught; any other exception thrown there reaches the caller.
	 */
	public static void ClearSharkTransaction(SharkTransaction st)
	{
		try
		{
			Shark.getInstance().unlockProcesses(st);
		}
		catch(Exception e)
		{
			log.error("Błąd podczas unlockowania transakcji. Prawdopodobnie już wcześniej była unlockowana",e);
		}
		try
		{
			st.release();
		}
		catch(TransactionException e)
		{
			log.error("Błąd podczas uwalniania transakcji." + e.getMessage(),e);
		}
	}

	/**
	 * Finds the package holding the given process definition id through the package manager and
	 * returns that definition from it. Returns null when no package is found.
	 */
	public static WorkflowProcess getWorkflowProcessByDefId(String sProcessDefId) {
		WorkflowProcess workflowProcess = null;
		org.enhydra.shark.xpdl.elements.Package package1 = getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
		if(package1!=null){
			workflowProcess = package1.getWorkflowProcess(sProcessDefId);
		}
		return workflowProcess;
	}

	/**
	 * Looks up the package by id only and returns the named process definition from it. Returns
	 * null if the package is missing or the definition id is blank.
	 */
	public static WorkflowProcess getWorkflowProcessByDefId(String sProcessDefId, String packageId) {
		WorkflowProcess workflowProcess = null;
		org.enhydra.shark.xpdl.elements.Package package1 = getPackageManager().getPackage(packageId);
		if(package1!=null && StringUtils.isBlank(sProcessDefId)==false){
			workflowProcess = package1.getWorkflowProcess(sProcessDefId);
		}
		return workflowProcess;
	}

	/**
	 * Selects the package by both id and version. getWorkflowProcessById uses this overload with
	 * the package id and version taken from the process manager's name.
	 */
	public static WorkflowProcess getWorkflowProcessByDefId(String sProcessDefId, String packageId, String packageVersion) {
		WorkflowProcess workflowProcess = null;
		org.enhydra.shark.xpdl.elements.Package package1 = getPackageManager().getPackage(packageId, packageVersion);
		if(package1!=null && StringUtils.isBlank(sProcessDefId)==false){
			workflowProcess = package1.getWorkflowProcess(sProcessDefId);
		}
		return workflowProcess;
	}

	/**
	 * Resolves the XPDL definition behind a running process. It fetches the process as default
	 * administrator and reads its manager's name. SharkUtilities derives the package id and
	 * version from that name, AdminMisc supplies the definition id, and the definition is looked
	 * up in that package version. Any exception, including the one raised when the process is
	 * null, is wrapped in a BaseException; a definition that is not found comes back as null.
	 */
	public static WorkflowProcess getWorkflowProcessById(SharkTransaction sharkTransaction, String sProcessId) throws BaseException {
		try {
			WfProcess wfProcess = getWfProcess(sharkTransaction, sProcessId);
			String sMgrName = wfProcess.manager(sharkTransaction).name(sharkTransaction);
			String procPkgId = SharkUtilities.getProcessMgrPkgId(sMgrName);
			String procPkgVersion = SharkUtilities.getProcessMgrVersion(sMgrName);
			Shark shark = Shark.getInstance();
			AdminMisc adminMisc = shark.getAdminInterface().getAdminMisc();
			String sProcessDefId = adminMisc.getProcessDefinitionId(sharkTransaction, sProcessId);
			return getWorkflowProcessByDefId(sProcessDefId, procPkgId, procPkgVersion);

		} catch (Exception e) {
			throw new BaseException(e);
		}
	}

	/**
	 * Runs the transactional lookup in its own transaction. It returns straight from the try
	 * without a commit, and the finally block unlocks and releases the transaction. On failure it
	 * logs, empties caches, rolls back and returns null.
	 */
	public static WorkflowProcess getWorkflowProcessById(String sProcessId) {
		SharkTransaction sharkTransaction = null;
		try {
			Shark shark = Shark.getInstance();
			sharkTransaction = shark.createTransaction();
			return getWorkflowProcessById(sharkTransaction, sProcessId);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (sharkTransaction != null) {
				try {
					Shark.getInstance().emptyCaches(sharkTransaction);
					sharkTransaction.rollback();
				} catch (TransactionException te) {
					log.error(te.getMessage(), te);
				}
			}
			return null;
		} finally {
			if(sharkTransaction != null)
				ClearSharkTransaction(sharkTransaction);
		}
	}

	/**
	 * Same wrapper pattern around the transactional getWfAssignments. Any failure yields an
	 * immutable empty map, not null.
	 */
	public static Map<String, WfAssignment[]> getWfAssignments(String processId, String[] states) {
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			Map<String, WfAssignment[]> result = getWfAssignments(sharkTransaction, processId, states);
			sharkTransaction.commit();
			return result;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		// Reached only after the catch block, since the successful path returns inside the try.
		return Collections.emptyMap();
	}

	/**
	 * Maps activity keys to assignment arrays for the process's activities in the given states. An
	 * activity that has assignments contributes its own entry. An activity without assignments is
	 * expanded instead: the assignments of the activities of its performer processes, from
	 * get_sequence_performer, are merged in, one level deep. An activity with neither contributes
	 * nothing.
	 */
	public static Map<String, WfAssignment[]> getWfAssignments(SharkTransaction sharkTransaction, String processId, String[] states)
			throws BaseException, ConnectFailed, NotConnected, InvalidState {
		WfActivity[] wfActivities = getWfActivities(sharkTransaction, processId, states);
		Map<String, WfAssignment[]> result = new HashMap<String, WfAssignment[]>(wfActivities.length);
		WfProcess wfSubProcess = null;
		WfProcess[] aWfProcess = null;
		Map<String, WfAssignment[]> subResult = null;
		for (WfActivity wfActivity : wfActivities) {
			WfAssignment[] wfAssignment = wfActivity.get_sequence_assignment(sharkTransaction, -1);
			if(wfAssignment.length == 0) {
				//pobranie subprocesów
				aWfProcess = wfActivity.get_sequence_performer(0);
				for(int x = 0; x<aWfProcess.length; x++) {
					wfSubProcess = aWfProcess[x];
					subResult = getWfAssignmentsForSubProcess(sharkTransaction,wfSubProcess.key(), states);
					// Entries are keyed by subprocess activity key, so two subprocesses only
					// collide on an equal key, and then the later one wins.
					result.putAll(subResult);
				}
			} else {
				result.put(wfActivity.key(sharkTransaction), wfAssignment);
			}
		}
		return result;
	}
	/**
	 * Zwraca mapę przydziałów aktywności subprocessu (klucz aktywności -> przydziały);
	 * kolejne zagnieżdżone subprocessy nie są przeszukiwane.
	 */
	public static Map<String, WfAssignment[]> getWfAssignmentsForSubProcess(SharkTransaction sharkTransaction, String processId, String[] states)
			throws BaseException, ConnectFailed, NotConnected, InvalidState {
		WfActivity[] wfActivities = getWfActivities(sharkTransaction, processId, states);
		Map<String, WfAssignment[]> result = new HashMap<String, WfAssignment[]>(wfActivities.length);
		for (WfActivity wfActivity : wfActivities) {
			WfAssignment[] wfAssignment = wfActivity.get_sequence_assignment(sharkTransaction, -1);
			// Activities without assignments are skipped here, not expanded.
			if(wfAssignment.length != 0) {
				//NIE OBSŁUGUJEMY TRANZYCJI DO KOLEJNYCH SUBPROCESSÓW !!!!!!!!
				result.put(wfActivity.key(sharkTransaction), wfAssignment);
			}
		}
		return result;
	}

	/**
	 * Same wrapper pattern around the transactional getWfActivities. Failure yields a new empty
	 * array, never null.
	 */
	public static WfActivity[] getWfActivities(String processId, String[] states) {
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			WfActivity[] result = getWfActivities(sharkTransaction, processId, states);
			sharkTransaction.commit();
			return result;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return new WfActivity[0];
	}

	/**
	 * Fetches the process as default administrator and appends, state by state in the order given,
	 * the activities the iterator reports for that state. For example, states {s1, s2} matching 2
	 * and 3 activities give a 5-entry result whose first 2 entries come from s1. An empty states
	 * array gives an empty array, and a state listed twice adds its activities twice.
	 */
	public static WfActivity[] getWfActivities(SharkTransaction sharkTransaction, String processId, String[] states) throws BaseException,
			ConnectFailed, NotConnected, InvalidState {
		WfActivity[] result = new WfActivity[0];
		WfProcess wfProcess = getWfProcess(sharkTransaction, processId);
		for (String state : states) {
			WfActivityIterator wfActivityIterator = wfProcess.get_activities_in_state(sharkTransaction, state);
			// Asks for as many activities as how_many reports, so each state is read in one call.
			WfActivity[] wfActivities = wfActivityIterator.get_next_n_sequence(sharkTransaction, wfActivityIterator.how_many(sharkTransaction));
			// Grows the result by copying the old entries and then the new batch into a fresh
			// array, which keeps earlier states first.
			WfActivity[] newResult = new WfActivity[result.length + wfActivities.length];
			System.arraycopy(result, 0, newResult, 0, result.length);
			System.arraycopy(wfActivities, 0, newResult, result.length, wfActivities.length);
			result = newResult;
		}
		return result;
	}

	/**
	 * Returns the first not-yet-started activity of the process that is assigned to the given
	 * resource, limited to the given definition ids when any are passed. For each candidate it
	 * connects a fresh administration with the scheduler credentials, looks up the assignment with
	 * retries, and disconnects in finally. A RootException from Shark calls is wrapped in
	 * BaseException; null means no match.
	 */
	public static WfActivity getNextWfActivityForUser(
			SharkTransaction sharkTransaction,
			WfResource wfResource,
			String processId, String activityId,
			String[] activityDefinitionIds) throws BaseException,
			InvalidQuery {
		// A null or empty array leaves definitions null, and then every activity qualifies.
		List<String> definitions = null;
		if (activityDefinitionIds != null && activityDefinitionIds.length > 0) {
			definitions = Arrays.asList(activityDefinitionIds);
		}
		try {
			WfProcess process = SharkFunctions.getWfProcess(sharkTransaction, processId);
			// Only activities in state open.not_running.not_started are candidates, so one that
			// has already started is never returned.
			WfActivityIterator iter = process.get_activities_in_state(sharkTransaction, "open.not_running.not_started");
			WfActivity[] activities = iter.get_next_n_sequence(sharkTransaction, -1);
			String definition = null;
			String key = null;
			for (WfActivity activity : activities) {
				key = activity.key(sharkTransaction);
				definition = SharkFunctions.getActivityDefId(sharkTransaction,
						processId, key);
				if (definitions == null || definitions.contains(definition)) {
					ExecutionAdministration ea = SharkFunctions.getExecutionAdministration(sharkTransaction);
					WfAssignment wfAssignment = null;
					try {
						wfAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activity
								.key(sharkTransaction), wfResource.resource_key(sharkTransaction));
					} finally {
						ea.disconnect(sharkTransaction);
					}
					// The first assignment found ends the search, so candidates are tried in the
					// order the iterator returned them.
					if (wfAssignment != null) {
						return wfAssignment.activity(sharkTransaction);
					}
				}
			}
		} catch (RootException e) {
			throw new BaseException(e);
		}
		return null;
	}

	/**
	 * Connects a SharkConnection as the given user so that its resource object can be used as the
	 * assignee filter, delegates, and disconnects in finally. Declared Shark exceptions are
	 * rethrown unchanged; a failed disconnect is only logged.
	 */
	public static WfActivity getNextWfActivityForUser(
			SharkTransaction sharkTransaction, String userName,
			String userPassword, String sharkEngineName, String sharkScope,
			String processId, String activityId,
			String[] activityDefinitionIds) throws BaseException, ConnectFailed, NotConnected, NotEnabled, InvalidQuery {
		SharkConnection sharkConnection = null;
		try {
			sharkConnection = Shark.getInstance().getSharkConnection();
			sharkConnection.connect(sharkTransaction, userName, userPassword, sharkEngineName, sharkScope);
			return getNextWfActivityForUser(sharkTransaction, sharkConnection.getResourceObject(sharkTransaction), processId, activityId,
					activityDefinitionIds);
		} catch (BaseException be) {
			throw be;
		} catch (ConnectFailed cf) {
			throw cf;
		} catch (NotConnected nc) {
			throw nc;
		} catch (NotEnabled ne) {
			throw ne;
		} catch (InvalidQuery iq) {
			throw iq;
		} finally {
			try {
				sharkConnection.disconnect(sharkTransaction);
			} catch (NotConnected nc) {
				log.error(nc.getMessage(), nc);
			}
		}
	}

	/**
	 * Finds the key of the next activity the user should work on after activityId. Candidate
	 * definition ids come from the current activity definition's NEXT_ACTIVITY extended attribute.
	 * A non-blank value is read as a line-separated list of ids; a blank value means the ids are
	 * derived from the outgoing transitions. Without that attribute no search is made, and null is
	 * returned, as it also is when no assigned candidate exists.
	 */
	public static String getNextWfActivityIdForUser(
			SharkTransaction sharkTransaction, String userName,
			String userPassword, String sharkEngineName, String sharkScope,
			String processId, String activityId) throws BaseException,
			ConnectFailed, NotConnected, NotEnabled, InvalidQuery {
		String[] activityDefinitionIds = null;
		Activity activity = getActivityDefinition(sharkTransaction, processId, activityId);
		ExtendedAttribute nextActivityEa = activity.getExtendedAttributes().getFirstExtendedAttributeForName("NEXT_ACTIVITY");
		if (nextActivityEa != null) {
			String nextActivityEaValue = nextActivityEa.getVValue();
			if (StringUtils.isBlank(nextActivityEaValue) == false) {
				// The two-character CRLF alternative comes first, so it counts as one separator.
				// "A\r\nB\nC" splits into A, B and C; a blank line in between yields an empty
				// entry, and split drops trailing empty entries.
				activityDefinitionIds = nextActivityEaValue.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
			} else {
				// size() pre-sizes the array, and toArray fills it in the set's iteration order,
				// which is the discovery order the LinkedHashSet keeps.
				Set<String> activityDefinitionIdsSet = getNextActivityDefinitionIds(activity);
				activityDefinitionIds = new String[activityDefinitionIdsSet.size()];
				activityDefinitionIds = activityDefinitionIdsSet.toArray(activityDefinitionIds);
			}
			WfActivity wfActivity = getNextWfActivityForUser(sharkTransaction, userName, userPassword, sharkEngineName, sharkScope, processId,
					activityId, activityDefinitionIds);
			if (wfActivity != null) {
				return wfActivity.key(sharkTransaction);
			}
		}
		return null;
	}

	private static Set<String> getNextActivityDefinitionIds(Activity activity) {
		return getNextActivityDefinitionIds(activity, new HashSet<String>());
	}

	/**
	 * Depth-first walk over outgoing transitions. Targets of activity type 1 are collected;
	 * targets of any other type are looked through to their own successors. The visited set is
	 * shared across the recursion, so each transition is followed once and a cycle stops instead
	 * of recursing forever. Example: if A leads to R and to C, R leads to B, R is not type 1 and B
	 * and C are, the result is {B, C} when A lists the transition to R first.
	 */
	private static Set<String> getNextActivityDefinitionIds(Activity activity, Set<String> checkedTransitions) {
		Set<String> validOutgoingActivities = new LinkedHashSet<String>();
		activity.setReadOnly(true);
		activity.initCaches();
		for (Transition outgoingTransition : activity.getOutgoingTransitions()) {
			String transitionId = outgoingTransition.getId();
			// A transition already seen, in this branch or an earlier one, is skipped. Marking it
			// before recursing is what stops loops.
			if (checkedTransitions.contains(transitionId)) {
				continue;
			}
			checkedTransitions.add(transitionId);
			outgoingTransition.setReadOnly(true);
			outgoingTransition.initCaches();
			// aktywności typu innego niż 1 są pomijane - szukamy dalej za nimi
			if (outgoingTransition.getToActivity().getActivityType() != 1) {
				validOutgoingActivities.addAll(getNextActivityDefinitionIds(outgoingTransition.getToActivity(),checkedTransitions));
			} else {
				// If several paths reach the same target, the set keeps only its first insertion.
				validOutgoingActivities.add(outgoingTransition.getToActivity().getId());
			}
		}
		return validOutgoingActivities;
	}

	/**
	 * Same wrapper pattern around the transactional getNextWfActivityIdForUser. Returns null on
	 * any failure, including when the user cannot connect.
	 */
	public static String getNextWfActivityIdForUser(String userName, String userPassword, String sharkEngineName, String sharkScope,
			String processId, String activityId) {
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			String result = getNextWfActivityIdForUser(sharkTransaction, userName, userPassword, sharkEngineName, sharkScope, processId, activityId);
			sharkTransaction.commit();
			return result;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Maps a running activity to its XPDL Activity: AdminMisc gives the activity definition id,
	 * getWorkflowProcessById gives the process definition from the matching package version, and
	 * WorkflowProcessWrapper looks the activity up in it.
	 */
	public static Activity getActivityDefinition(SharkTransaction sharkTransaction, String processId, String activityId) throws BaseException {
		String activityDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(sharkTransaction, processId,
				activityId);
		WorkflowProcess workflowProcess = getWorkflowProcessById(sharkTransaction, processId);
		WorkflowProcessWrapper workflowProcessWrapper = new WorkflowProcessWrapper(workflowProcess);
		return workflowProcessWrapper.getActivity(activityDefId);
	}

	/**
	 * Same wrapper pattern; every failure is logged and turned into null.
	 */
	public static Activity getActivityDefinition(String processId, String activityId) throws BaseException {
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			Activity result = getActivityDefinition(sharkTransaction, processId, activityId);
			sharkTransaction.commit();
			return result;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return null;
	}
	
	/**
	 * Returns an ExecutionAdministration already connected with the scheduler tool agent
	 * credentials, quotes removed. The caller owns the connection and must disconnect it; both
	 * callers in this class do so in a finally block.
	 */
	public static ExecutionAdministration getExecutionAdministration(SharkTransaction st) throws BaseException, ConnectFailed{
		String sharkUsername = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
		String sharkPassword = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
		String engineName = "KlientTestowy"; 
		ExecutionAdministration ea = null;
		ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
		ea.connect(st, sharkUsername, sharkPassword, engineName, null);
		return ea;
	}

	/**
	 * Joins the resource keys of the activity's assignees with semicolons, in iterator order. Two
	 * assignments for u1 and u2 give "u1;u2"; no assignments give an empty string.
	 */
	public static String getActivityPerformers(SharkTransaction st, WfActivity wfActivity) throws BaseException {
		StringBuilder sbDeadlineUser = new StringBuilder();
		WfAssignmentIterator wfAssignmentIterator = wfActivity.get_iterator_assignment(st);
		int iPerformerCnt = wfAssignmentIterator.how_many(st);
		for(int k = 0; k<iPerformerCnt; k++) {
			WfAssignment afAssignment = wfAssignmentIterator.get_next_object(st);
			String sUser = afAssignment.assignee(st).resource_key(st);
			// The separator goes before every entry except the first, so no trailing semicolon
			// appears.
			if(sbDeadlineUser.length()>0)
			{
				sbDeadlineUser.append(";");
			}
			sbDeadlineUser.append(sUser);
		}
		return sbDeadlineUser.toString();
	}

	/**
	 * Metoda zwraca aktywności procesu głównego (bez subprocesów) będące w stanie
	 * open.not_running.not_started oraz open.running
	 */
	public static Set<WfActivity> getRunningActivitiesForProcess(SharkTransaction st, String sProcessId) throws RootException {
		// Collects into a HashSet, so the result has no defined order. An activity is kept only
		// when its container's key equals the process key, which leaves out activities that belong
		// to subprocesses.
		WfActivity wfActivity =null;
		Set<WfActivity> setActivities = new HashSet<WfActivity>();
		// Pobranie activity managera
        ExecutionAdministration ea = getExecutionAdministration(st);
		// The administration is connected before the try, so a failed connect leaves nothing to
		// disconnect. Every later failure, including a null process from GetWfProcess, still
		// reaches the disconnect in finally.
		try {
        //Pobranie procesu
		WfProcess wfProcess = SharkFunctions.GetWfProcess(st, ea, sProcessId);
		//Ilość aktywności w procesie które są not_running_not_started
		WfActivityIterator wfActivityIterator = wfProcess.get_activities_in_state(st, "open.not_running.not_started");
		// The count is taken once, and exactly that many objects are read with get_next_object.
		int iCnt=wfActivityIterator.how_many(st);
		log.debug("Liczba zadan do pobrania danych: " + iCnt);
		for(int z=0; z<iCnt; z++)
		{
			wfActivity = wfActivityIterator.get_next_object(st);

			//sprawdzenie czy container activity jest procesem głównym
			if(wfActivity.container(st).key(st).equals(wfProcess.key(st)))
			{
				setActivities.add(wfActivity);
			}
		}

		//sprawdzanie zadań stanu open_running
		WfActivityIterator wfActivityIteratorOpen = wfProcess.get_activities_in_state(st, "open.running");
		int iCntOpen=wfActivityIteratorOpen.how_many(st);
		log.debug("Liczba otwartych zadan do pobrania danych:" + iCntOpen);
		WfActivity wfActivityOpen=null;
		for(int z=0; z<iCntOpen; z++)
		{
			wfActivityOpen = wfActivityIteratorOpen.get_next_object(st);
			//sprawdzenie czy container activity jest procesem głównym
			if(wfActivityOpen.container(st).key(st).equals(wfProcess.key(st)))
			{
				setActivities.add(wfActivityOpen);
			}
		}

		return setActivities;
		} finally {
			ea.disconnect(st);
		}
	}

	/**
	 * Same wrapper pattern around the private lookup below. Returns null when no earlier activity
	 * is found or anything fails.
	 */
	public static WfActivity getPreviousActivity(String sProcessId, String sAcitivityId) {
		SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();
			WfActivity wfActivity = getPreviousActivity(sharkTransaction,sProcessId,sAcitivityId);
			sharkTransaction.commit();
			return wfActivity;
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.rollback();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Metoda szuka poprzedniego zadania dla bieżącego: spośród zakończonych
	 * zadań procesu wybiera to, którego czas ostatniej zmiany stanu jest
	 * najpóźniejszy, ale wcześniejszy niż dla bieżącego zadania.
	 */
	private static WfActivity getPreviousActivity(SharkTransaction sharkTransaction,String sProcessId,String sActivityId) throws Exception {
		Map<String,Object> processContext = null;
		ExecutionAdministration ea = null;

		// Connects its own administration as default administrator, with quotes removed here,
		// around the whole lookup. getWfProcess and getWfActivity below also connect and
		// disconnect on their own.
		String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
		String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");

		ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();

		ea.connect(sharkTransaction, username, password, "KlientTestowy", null);
		try {

		WfProcess wfProcess = getWfProcess(sharkTransaction, sProcessId);
		WfActivity wfActivity = getWfActivity(sharkTransaction, sProcessId, sActivityId);

		// Reference time: only completed activities whose last state change is strictly earlier
		// than this are candidates.
		long lastStateTime = wfActivity.last_state_time(sharkTransaction).time;
		WfActivityIterator iterator = wfProcess.get_activities_in_state(sharkTransaction, "closed.completed");
		WfActivity latestActivity = null;
		try{
			WfActivity temp = null;
			temp = iterator.get_next_object(sharkTransaction);
			long latestTime = 0;
			// Keeps the candidate with the largest time below the reference. With a reference of
			// 100 and completed activities at 40, 90 and 120, the one at 90 is returned. The one
			// at 120 is too late, a time equal to 100 is excluded, and because latestTime starts
			// at 0, a time of 0 or less is never chosen.
			while( temp != null )
			{
				long temptime = temp.last_state_time(sharkTransaction).time;
				if(latestTime < temptime && temptime < lastStateTime )
				{
					latestTime = temptime;
					latestActivity = temp;
				}
				temp = iterator.get_next_object(sharkTransaction);
			}
			if(latestActivity!=null) {
				log.debug("Znaleziono procesContext dla poprzedniego zadania");
				processContext = latestActivity.process_context(sharkTransaction);
			}
			else {
				log.debug("Nie ma poprzedniego zadania");
			}
		}catch(BaseException be){
			log.debug("Nie ma takiego obiektu...");
		}
		// A BaseException raised while iterating is logged only at debug level, and the best
		// activity found before it is still returned.
		return latestActivity;
		} finally {
			ea.disconnect(sharkTransaction);
		}
	}
	/**
	 * Supplies the XpdlPackageManager instance that every getWorkflowProcessByDefId overload uses
	 * for its package lookups.
	 */
	public static XpdlPackageManager getPackageManager(){
		return XpdlPackageManager.getInstance();
	}
}
