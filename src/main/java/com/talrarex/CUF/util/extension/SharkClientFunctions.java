package com.talrarex.CUF.util.extension;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.SharkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class SharkClientFunctions
{
	public static Logger log = Logger.getLogger(SharkClientFunctions.class);

	/**
	 * W jednej transakcji akceptuje zadanie oraz ustawia dla niego w kontekście procesu oraz zadania podane parametry
	 * @param processId (id procesu)
	 * @param activityId (id zadania, nie wymagane - gdy null, pobierane ze zmiennej procesu "ActivityId")
	 * @param userId (id uzytkownika, ktorego przypisanie jest akceptowane)
	 * @param contextMap (tutaj podajemy naszą mape z wartościamy)
	 * **/
	public static Boolean acceptTaskAndSetVariable(String processId, String activityId,  String userId, Map<String, String> contextMap) throws Exception
	{
		log.trace("************************* acceptTaskAndSetVariable(processId="+processId+", activityId="+activityId+", userId="+userId+", Map<String, String>) ********************");
		SharkTransaction sharkTransaction = null;
		WfProcess currentProcess = null;
		WfActivity currentActivity = null;
		WfAssignment currentAssignment = null;

		Boolean result;

		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();
			
			ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
			
			currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
			Map<String, String> processContextMap = (Map<String, String>)currentProcess.process_context(sharkTransaction);

			// A null activityId is read from the process variable "ActivityId", so that variable
			// must hold the current activity id.
			if(activityId == null)
			{
				activityId = processContextMap.get("ActivityId");
			}

			currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
			currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activityId, userId);
			Map<String, String> activityContextMap = (Map<String, String>)currentActivity.process_context(sharkTransaction);

			//jesli assignment jest niezaakceptowany, zaakceptuj go czyli przepnij stan na running
			if(!currentAssignment.get_accepted_status(sharkTransaction))
			{
				currentActivity.change_state(sharkTransaction, "open.running");
			}
			
			// Entries in contextMap overwrite same-named variables in both the process and the
			// activity context.
			processContextMap.putAll(contextMap);
			activityContextMap.putAll(contextMap);
			
			currentProcess.set_process_context(sharkTransaction, processContextMap);
			currentActivity.set_process_context(sharkTransaction, activityContextMap);

			SharkFunctions.SetActivityResult(sharkTransaction, currentActivity, activityContextMap);

			currentActivity.complete(sharkTransaction);
			sharkTransaction.commit();

			result = true;
		}
		catch(Exception ex)
		{
			try
			{
				Shark.getInstance().emptyCaches(sharkTransaction);
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}

			try
			{
				sharkTransaction.rollback();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}

			throw ex;
		}
		finally
		{
			try { if (sharkTransaction != null) SharkFunctions.ClearSharkTransaction(sharkTransaction); }
			catch (Exception ex) { throw ex; }
		}

		return result;
	}
	
	/**
	 * W podanej transakcji akceptuje zadanie oraz ustawia dla niego w kontekście procesu podane parametry
	 * @param sharkTransaction (aktualna transakcja)
	 * @param processId (id procesu)
	 * @param activityId (id zadania)
	 * @param userId (id uzytkownika, ktorego przypisanie jest akceptowane)
	 * @param contextMap (tutaj podajemy naszą mape z wartościamy)
	 * @param taskId (nieuzywany, tylko logowany)
	 * **/
	public static Boolean acceptTaskAndSetVariable(SharkTransaction sharkTransaction, String processId, String activityId,  String userId, Map<String, String> contextMap, String taskId) throws Exception
	{
		log.trace("************************* acceptTaskAndSetVariable(SharkTransaction, processId="+processId+", activityId="+activityId+", userId="+userId+", Map<String, String>, taskId="+taskId+") ********************");
		WfProcess currentProcess = null;
		WfActivity currentActivity = null;
		WfAssignment currentAssignment = null;

		try
		{
			ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
			
			currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
			Map<String, String> processContextMap = (Map<String, String>)currentProcess.process_context(sharkTransaction);
			
			currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
			currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activityId, userId);
			Map<String, String> activityContextMap = (Map<String, String>)currentActivity.process_context(sharkTransaction);

			//jesli assignment jest niezaakceptowany, zaakceptuj go czyli przepnij stan na running
			if(!currentAssignment.get_accepted_status(sharkTransaction))
			{
				currentActivity.change_state(sharkTransaction, "open.running");
			}
			
			processContextMap.putAll(contextMap);
			
			currentProcess.set_process_context(sharkTransaction, processContextMap);			
			currentActivity.set_process_context(sharkTransaction, activityContextMap);

			SharkFunctions.SetActivityResult(sharkTransaction, currentActivity, activityContextMap);
			
			currentActivity.complete(sharkTransaction);

		}
		catch(Exception ex)
		{
			throw ex;
		}
		return true;
	}
	
	/**
	 * Akceptuje zadanie dla którego stan to "open.not_running.not_started"
	 * W jednej transakcji akceptuje zadanie oraz ustawia dla niego w kontekście procesu oraz zadania podane parametry
	 * @param processId (id procesu)
	 * @param activityId (id zadania)
	 * @param contextMap (tutaj podajemy naszą mape z wartościamy)
	 **/
	public static boolean acceptNotRunningNotStartedTask(String processId, String activityId, Map<String, Object> contextMap) throws CUFException, Exception
	{
		log.trace("************************* acceptTaskAndSetVariable(processId="+processId+", activityId="+activityId+", Map<String, Object>) ********************");
		boolean bStatus = false;
		SharkTransaction st = null;
		
		try
		{
			st = Shark.getInstance().createTransaction();
			bStatus = acceptNotRunningNotStartedTask(st, processId, activityId, contextMap);
			st.commit();
		}
		catch (CUFException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			try { if (st != null) Shark.getInstance().emptyCaches(st); } catch (Exception ex2) { throw ex2; }
			try { if (st != null) st.rollback(); } catch (Exception ex2) { throw ex2; }
			throw ex;
		}
		finally
		{
			try { if (st != null) SharkFunctions.ClearSharkTransaction(st); }
			catch (Exception ex) { throw ex; }
		}

		return bStatus;
	}

	/**
	 * Akceptuje zadanie dla którego stan to "open.not_running.not_started"
	 * W podanej transakcji akceptuje zadanie oraz ustawia dla niego w kontekście procesu oraz zadania podane parametry
	 * @param st Transakcja shark
	 * @param processId (id procesu)
	 * @param activityId (id zadania)
	 * @param contextMap (tutaj podajemy naszą mape z wartościamy)
	 **/
	public static boolean acceptNotRunningNotStartedTask(SharkTransaction st, String processId, String activityId, Map<String, Object> contextMap) throws CUFException, Exception
	{
		log.trace("************************* acceptTaskAndSetVariable(SharkTransaction, processId="+processId+", activityId="+activityId+", Map<String, Object>) ********************");
		String username = null;
		String resourceUsername = null;
		ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
		WfProcess currentProcess = null;
		WfActivity currentActivity = null;
		WfResource wfResource = null;
		List<String> assignees = new ArrayList<String>();
		
		try
		{
			// The resource comes from the BUFOR_USERNAME system parameter with double quotes
			// stripped. When it is null or empty, resourceUsername falls back to username, which
			// is null here.
			resourceUsername = SystemProperties.getString(DefinedSystemParameter.BUFOR_USERNAME);
			if(Tools.isNullOrEmpty(resourceUsername))
			{
				resourceUsername = username;
			}
			else
			{
				resourceUsername = resourceUsername.replaceAll("[\"]", "");
			}
			
			currentProcess = SharkFunctions.GetWfProcess(st, ea, processId);
			Map<String, Object> processContextMap = (Map<String, Object>)currentProcess.process_context(st);

			currentActivity = SharkFunctions.GetWfActivity(st, ea, processId, activityId);

			wfResource = ea.getResource(st, resourceUsername);

			// When no resource exists for the configured name, the lookup is retried with
			// username, which is still null at this point. If that also yields nothing, a plain
			// Exception is thrown and nothing has been changed.
			if(wfResource == null)
			{
				resourceUsername = username;

				wfResource = ea.getResource(st, username);
				if(wfResource == null)
				{
					throw new Exception("Nie mozna zaakceptowac zadania. Brak mozliwosci przypisania zadania przed akceptacja");
				}
			}

			String actualState = currentActivity.state(st);
			// Only a task still in "open.not_running.not_started" may be taken; any other state
			// means it was already picked up, and a CUFException is thrown before any assignment
			// or context change.
			if(actualState.compareTo("open.not_running.not_started") != 0)
			{
				throw new CUFException("Wybrane zadanie zostało już podjęte przez innego użytkownika");
			}

			WfAssignment[] wfAssignments = currentActivity.get_sequence_assignment(st, 0);
			
			//zbieranie uzytkownikow przypisanych do zadania
			if(wfAssignments != null && wfAssignments.length != 0)
			{
				for (WfAssignment wfAssignment : wfAssignments)
				{
					// Collects the resource key of every current assignee so the check below can
					// refuse a task already held by the resolved resource.
					String assignee = wfAssignment.assignee(st).resource_key(st);
					assignees.add(assignee);
				}
			}
			else
			{
				throw new CUFException("Nie można cofnąć zadania.");
			}

			//jesli zadanie jest juz przypisane do tego uzytkownika, nie mozna cofnac zadania
			if(assignees.contains(resourceUsername))
			{
				throw new CUFException("Nie można cofnąć zadania.");
			}

			WfAssignment wfAssignment = wfAssignments[0];
			// Reassigns only the first assignment to the resolved resource; any other assignments
			// stay as they are. The array was checked non-empty above, so index 0 exists.
			wfAssignment.set_assignee(st, wfResource);

			// Moving the activity to "open.running" after reassignment accepts it for the new
			// assignee; complete() below needs it running.
			currentActivity.change_state(st, "open.running");
			Map<String, Object> activityContextMap = (Map<String, Object>)currentActivity.process_context(st);			
			
			processContextMap.putAll(contextMap);
			activityContextMap.putAll(contextMap);		

			currentProcess.set_process_context(st, processContextMap);			
			currentActivity.set_process_context(st, activityContextMap);

			SharkFunctions.SetActivityResult(st, currentActivity, activityContextMap);
			
			currentActivity.complete(st);

			return true;
		}
		catch(CUFException ce)
		{
			throw ce;
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * W podanej transakcji ustawia dla zadania przekazaną zmienną. 
	 * @param sharkTransaction (aktualna transakcja)
	 * @param processId (id procesu wyszukiwane po id)
	 * @param activityId (id zadania)
	 * @param contextMap (tutaj podajemy naszą mape z wartościamy)
	 * @param variableName (name zmiennej do ustawienia)
	 * **/
	public static Boolean setVariable(SharkTransaction sharkTransaction, String processId, String activityId, Map<String, String> contextMap, String variableName) throws Exception
	{
		log.trace("************************* setVariable(SharkTransaction, processId="+processId+", activityId="+activityId+", Map<String, String>, variableName="+variableName+") ********************");
		ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
		WfProcess currentProcess = null;
		WfActivity currentActivity = null;

		try
		{
			currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
			Map<String, String> processContextMap = (Map<String, String>)currentProcess.process_context(sharkTransaction);
			
			currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);			
			String value = contextMap.get(variableName);
			processContextMap.put(variableName, value);
			
			currentProcess.set_process_context(sharkTransaction, processContextMap);			
			currentActivity.set_process_context(sharkTransaction, processContextMap);

		}
		catch(Exception ex)
		{
			throw ex;
		}
		return true;
	}
	
	/**
	 * W nowej transakcji ustawia dla zadania przekazaną zmienną. 
	 * @param processId (id procesu wyszukiwane po id)
	 * @param activityId (id zadania nie wymagane)
	 * @param contextMap (tutaj podajemy naszą mape z wartościamy)
	 * @param variableName (name zmiennej do ustawienia)
	 * **/
	public static Boolean setVariable(String processId, String activityId, Map<String, String> contextMap, String variableName) throws Exception
	{
		log.trace("************************* setVariable(processId="+processId+", activityId="+activityId+", Map<String, String>, variableName="+variableName+") ********************");
		SharkTransaction sharkTransaction = null;
		ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
		WfProcess currentProcess = null;
		WfActivity currentActivity = null;

		Boolean result;

		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();
			currentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
			Map<String, String> processContextMap = (Map<String, String>)currentProcess.process_context(sharkTransaction);
			
			// As in the accepting method, a null activityId is taken from the "ActivityId" process
			// variable.
			if(activityId == null)
			{
				activityId = processContextMap.get("ActivityId");
			}
			
			currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);

			String value = contextMap.get(variableName);
			processContextMap.put(variableName, value);
			
			currentProcess.set_process_context(sharkTransaction, processContextMap);			
			currentActivity.set_process_context(sharkTransaction, processContextMap);

			sharkTransaction.commit();
			result = true;
		}
		catch(Exception ex)
		{
			try
			{
				Shark.getInstance().emptyCaches(sharkTransaction);
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}

			try
			{
				sharkTransaction.rollback();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}

			throw ex;
		}
		finally
		{
			try { if (sharkTransaction != null) SharkFunctions.ClearSharkTransaction(sharkTransaction); }
			catch (Exception ex) { throw ex; }
		}

		return result;
	}

	/**
	 * Ustawia wartości kontekstu procesu.
	 * @param sProcessId ID procesu
	 * @param processCtx Mapa ze zmiennymi do ustawienia
	 * @return boolean Status operacji
	 */
	public static boolean setProcessContextMap(String sProcessId, Map processCtx)
	{
		log.trace("************************* setProcessContextMap(sProcessId="+sProcessId+", Map) ********************");
		boolean status = false;
		SharkTransaction st = null;

		try
		{
			st = Shark.getInstance().createTransaction();
			status = setProcessContextMap(st, sProcessId, processCtx);
			st.commit();
		}
		catch(Throwable e)
		{
			log.error(e.getMessage(), e);

			try
			{
				Shark.getInstance().emptyCaches(st);
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			
			try
			{
				st.rollback();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}
		finally
		{
			try
			{
				Shark.getInstance().unlockProcesses(st);
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}

			try
			{
				st.release();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}

		return status;
	}

	/**
	 * Ustawia wartości kontekstu procesu.
	 * @param st Transakcja Shark
	 * @param sProcessId ID procesu
	 * @param processCtx Mapa ze zmiennymi do ustawienia
	 * @return boolean Status operacji
	 */
	public static boolean setProcessContextMap(SharkTransaction st, String sProcessId, Map processCtx) throws Exception
	{
		log.trace("************************* setProcessContextMap(SharkTransaction, sProcessId="+sProcessId+", Map) ********************");
		boolean status = false;

		try
		{
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(st, sProcessId);
			SharkFunctions.SetProcessContext(st, wfProcess, processCtx);

			DBManagement dbm = new DBManagement();
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(st, wfProcess);
			dbm.SaveVariableValuesToDB(st, pack, wfProcess, processCtx);

			status = true;
		}
		catch(Exception e)
		{
			throw e;
		}

		return status;
	}

	/**
	 * Pobiera kontekst procesu.
	 * @param sProcessId ID procesu
	 * @return Map Mapa kontekstu procesu
	 */
	public static Map<String, Object> getProcessContextMap(String sProcessId)
	{
		log.trace("************************* getProcessContextMap(sProcessId="+sProcessId+") ********************");
		SharkTransaction st = null;

		Map<String, Object> mapa = null;

		try
		{
			st = Shark.getInstance().createTransaction();
			mapa = getProcessContextMap(st, sProcessId);
			st.commit();
		}
		catch(Throwable e)
		{
			log.error(e.getMessage(), e);

			try
			{
				Shark.getInstance().emptyCaches(st);
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			
			try
			{
				st.rollback();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}
		finally
		{
			try
			{
				Shark.getInstance().unlockProcesses(st);
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}

			try
			{
				st.release();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}

		return mapa;
	}

	/**
	 * Pobiera kontekst procesu.
	 * @param st Transakcja Shark
	 * @param sProcessId ID procesu
	 * @return Map Mapa kontekstu procesu
	 */
	public static Map<String, Object> getProcessContextMap(SharkTransaction st, String sProcessId) throws Exception
	{
		log.trace("************************* getProcessContextMap(SharkTransaction, sProcessId="+sProcessId+") ********************");
		Map<String, Object> mapa = null;

		try
		{
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(st, sProcessId);
			mapa = SharkFunctions.GetProcessContext(st, wfProcess);
		}
		catch(Exception e)
		{
			throw e;
		}

		return mapa;
	}

	/**
	 * Pobiera kontekst zadania.
	 * @param sProcessId ID procesu
	 * @param sActivityId ID zadania
	 * @return Map Mapa kontekstu zadania
	 */
	public static Map getActivityContextMap(String sProcessId, String sActivityId)
	{
		log.trace("************************* getActivityContextMap(sProcessId="+sProcessId+", sActivityId="+sActivityId+") ********************");
		Map mapa = null;
		SharkTransaction st = null;

		try
		{
			st = Shark.getInstance().createTransaction();
			mapa = getActivityContextMap(st, sProcessId, sActivityId);
			st.commit();
		}
		catch(Throwable e)
		{
			log.error(e.getMessage(), e);

			try
			{
				Shark.getInstance().emptyCaches(st);
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			
			try
			{
				st.rollback();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}
		finally
		{
			try
			{
				Shark.getInstance().unlockProcesses(st);
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}

			try
			{
				st.release();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}

		return mapa;
	}

	/**
	 * Pobiera kontekst zadania.
	 * @param st Transakcja Shark
	 * @param sProcessId ID procesu
	 * @param sActivityId ID zadania
	 * @return Map Mapa kontekstu zadania
	 */
	public static Map getActivityContextMap(SharkTransaction st, String sProcessId, String sActivityId) throws Exception
	{
		log.trace("************************* getActivityContextMap(SharkTransaction, sProcessId="+sProcessId+", sActivityId="+sActivityId+") ********************");
		Map mapa = null;

		try
		{
			WfActivity wfActivity = SharkUtils.getExecutionAdministration().getActivity(st, sProcessId, sActivityId);
			mapa = SharkFunctions.GetActivityContext(st, wfActivity);
		}
		catch(Exception e)
		{
			throw e;
		}

		return mapa;
	}

	/**
	 * Ustawia kontekst zadania.
	 * @param sProcessId ID procesu
	 * @param sActivityId ID zadania
	 * @param activityCtx Mapa kontekstu zadania
	 * @return boolean Status operacji
	 */
	public static boolean setActivityContextMap(String sProcessId, String sActivityId, Map activityCtx)
	{
		log.trace("************************* setActivityContextMap(sProcessId="+sProcessId+", sActivityId="+sActivityId+", Map) ********************");
		boolean status = false;
		SharkTransaction st = null;

		try
		{
			st = Shark.getInstance().createTransaction();
			status = setActivityContextMap(st, sProcessId, sActivityId, activityCtx);
			st.commit();
		}
		catch(Throwable e)
		{
			log.error(e.getMessage(), e);

			try
			{
				Shark.getInstance().emptyCaches(st);
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
			
			try
			{
				st.rollback();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}
		finally
		{
			try
			{
				Shark.getInstance().unlockProcesses(st);
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}

			try
			{
				st.release();
			}
			catch(Exception e1)
			{
				log.error(e1.getMessage(), e1);
			}
		}

		return status;
	}

	/**
	 * Ustawia kontekst zadania.
	 * @param st Transakcja Shark
	 * @param sProcessId ID procesu
	 * @param sActivityId ID zadania
	 * @param activityCtx Mapa kontekstu zadania
	 * @return boolean Status operacji
	 */
	public static boolean setActivityContextMap(SharkTransaction st, String sProcessId, String sActivityId, Map activityCtx) throws Exception
	{
		log.trace("************************* setActivityContextMap(SharkTransaction, sProcessId="+sProcessId+", sActivityId="+sActivityId+", Map) ********************");
		boolean status = false;

		try
		{
			WfActivity wfActivity = SharkUtils.getExecutionAdministration().getActivity(st, sProcessId, sActivityId);
			wfActivity.set_process_context(st, activityCtx);

			status = true;
		}
		catch(Exception e)
		{
			throw e;
		}

		return status;
	}

	public static WfActivity getPreviousActivity(SharkTransaction sharkTransaction, String sProcessId, String sActivityId) throws Exception 
	{
		WfProcess wfProcess = SharkFunctions.getWfProcess(sharkTransaction, sProcessId);
		WfActivity wfActivity = SharkFunctions.getWfActivity(sharkTransaction, sProcessId, sActivityId);
		long lastStateTime = wfActivity.last_state_time(sharkTransaction).time;
		WfActivityIterator iterator = wfProcess.get_activities_in_state(sharkTransaction, "closed.completed");
		WfActivity latestActivity = null;
		try 
		{
			WfActivity completedActivity = null;
			completedActivity = iterator.get_next_object(sharkTransaction);
			// Starting latestTime at 0 means an activity whose last-state time is 0 or less is
			// never selected by the first branch.
			long latestTime = 0;
			long lastCreated = 0;
			while(completedActivity != null) 
			{
				long completedTime = completedActivity.last_state_time(sharkTransaction).time;
				// Keeps the completed activity with the latest last-state time strictly before the
				// given activity's own last-state time, so the given activity and anything
				// finished after it are skipped.
				if(latestTime < completedTime && completedTime < lastStateTime) 
				{
					latestTime = completedTime;
					latestActivity = completedActivity;
					lastCreated = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityCreatedTime(sharkTransaction, sProcessId, completedActivity.key(sharkTransaction));
				}
				else if(latestTime == completedTime && completedTime < lastStateTime ) 
				{
					long created = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityCreatedTime(sharkTransaction, sProcessId, completedActivity.key(sharkTransaction));
					// patrzenie kiedy stworzono zadania i wybranie nowszego
					if(created >= lastCreated) 
					{
						latestTime = completedTime;
						latestActivity = completedActivity;
						lastCreated = created;
					}
				}
				try 
				{
					completedActivity = iterator.get_next_object(sharkTransaction);
				}
				catch(BaseException be) 
				{
					break;
				}
			}
			if(latestActivity != null) 
			{
				log.debug("Znaleziono poprzednie zadanie");
				return latestActivity;
			}
			else
			{
				log.debug("Nie ma poprzedniego zadania");
			}
			return latestActivity;
		} 
		catch (BaseException be) 
		{
			log.debug("Nie ma takiego obiektu...");
		}
		return latestActivity;
	}

	/**
	 * Zwraca String reprezentującą typ możliwych wymaganych typów danych.
	 * @param wp Definicja procesu
	 * @param sID Identyfikator zmiennej
	 * @return Typ wartości kontekstu procesu: "string", "integer", "float", "date" lub null
	 */
	public static String getVarTypeForVarId(WorkflowProcess wp, String sID)
	{
		log.trace("************ getVarTypeForVarId(WorkflowProcess, sID="+sID+") ************");
		String sType = null;

		try
		{
			if(wp != null && sID != null)
			{
				DataField dataField = wp.getDataField(sID);
				if(dataField != null)
				{
					DataType dataType = dataField.getDataType();
					if(dataType != null)
					{
						sType = dataType.getDataTypes().getBasicType().getType();
					}

					ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
					if(extAttrs != null)
					{
						ExtendedAttribute oneExtAttr = extAttrs.getFirstExtendedAttributeForName("SUBTYPE");
						if(oneExtAttr != null)
						{
							String subType = oneExtAttr.getVValue();
							if(subType != null)
							{
								sType = subType;
							}
						}
					}
				}
			}

			// Normalises the type: anything containing "DATE"/"date" becomes "date", anything
			// containing "AMOUNT"/"amount" becomes "float". After lowercasing, anything other than
			// string, date, float or integer falls back to "string". For example, a subtype
			// "AMOUNT_PLN" yields "float", and "BOOLEAN" yields "string".
			if(sType != null)
			{
				if(sType.contains("DATE") || sType.contains("date"))
				{
					sType = "DATE";
				}

				if(sType.contains("AMOUNT") || sType.contains("amount"))
				{
					sType = "FLOAT";
				}

				sType = sType.toLowerCase();

				if(!sType.equalsIgnoreCase("string") && !sType.equalsIgnoreCase("date") && !sType.equalsIgnoreCase("float") && !sType.equalsIgnoreCase("integer"))
				{
					sType = "string";
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}

		return sType;
	}

	/**
	 * Pobiera typy wszystkich zmiennych procesu.
	 * @param wp Definicja procesu
	 * @param sProcDefId ID definiacji procesu
	 * @return Map Mapa id zmiennej na jej typ
	 */
	public static Map<String, String> getAllVarTypesForVarIds(WorkflowProcess wp, String sProcDefId)
	{
		Map<String, String> varTypes = new HashMap<String, String>();
		Map<String, Object> mAllProcVar = null;

		try
		{
			new ProcessData();
			mAllProcVar = ProcessData.getProcessVariableIdNameMap(sProcDefId);

			for (String q : mAllProcVar.keySet())
			{
				String v = getVarTypeForVarId(wp, q);
				varTypes.put(q, v);
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage());
		}

		return varTypes;
	}
	
	/**
	 * Pobiera wszystkie komentarze z danego zadania
	 * @param activityId ID aktywnosci
	 * @param processId ID procesu
	 */
	public static List<CommentsTable> getCommentsFromActivity(String activityId, String processId) 
	{
	    DBManagement dbm = new DBManagement();
	    ArrayList alComments = dbm.GetAllCommentsForProcess(processId);
	    new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
	    List<CommentsTable> ct = new ArrayList<CommentsTable>();
	    for (int i = 0; i < alComments.size(); i++)
	    {
	    	CommentsTable commentsTable = (CommentsTable) alComments.get(i);
	    	if(commentsTable.getActivityId().compareToIgnoreCase(activityId) == 0)
	    	{
	    		//wrzucam wszystkie komentarze z tego zadania
	    		ct.add(commentsTable);
	    	}
	    }
	    return ct;
	}
}
