/*
 * Starts a workflow process for the logged-in user, then sends the browser to the user's first
 * task in it or to the work list. Inside one managed transaction it connects to the Shark engine
 * as the session user and creates the process from a package id and definition id. It then sets
 * default variables, starts the process, stores variable values and creates locale records, and
 * commits only if every step succeeds. After commit it searches running activities, with their
 * subprocesses, and then not-started activities for an assignment whose resource key equals the
 * user name. The first match becomes the redirect target.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.CreateProcessForm;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class CreateProcessAction extends Action
{
	public static Logger log = Logger.getLogger(CreateProcessAction.class);

	/**
	 * There are three outcomes. With no session user it returns the welcome forward. Any
	 * exception, including a rethrown transaction failure, is logged and yields the failure
	 * forward. Otherwise it returns a redirect to a task or to the work list.
	 */
	public ActionForward execute(
			ActionMapping mapping,
    		ActionForm form,
    		HttpServletRequest request,
    		HttpServletResponse response) throws Exception
    {
    	// Holds the definition id from the request at first. It is later overwritten with the key
    	// of the process or subprocess that holds the found task, and it becomes the processKey of
    	// the redirect.
    	String sProcessId = "";
    	String sUserName = "";
    	try
    	{
    		log.debug("**********CreateProcessAction1*****************");
    		// Start time for the process-creation duration logged after commit.
    		java.util.Date dt = new java.util.Date();

    		CreateProcessForm createProc = (CreateProcessForm) form;
    		HttpSession session = request.getSession(false);

    		if (session != null && session.getAttribute("username") != null)
    		{
    			sUserName = (String) session.getAttribute("username");
    			String sPassword = "";
    			
    			String domain = (String)session.getAttribute("domain");
    			
    			// The password is read from the session only when there is no domain or the domain
    			// equals the literal checked here. For other domains it keeps its initial value.
    			if (domain == null || domain.compareTo("plusworkflow") == 0) {
    				sPassword = (String) session.getAttribute("password");
    			}

    			// Start new process here

    			sProcessId = request.getParameter("processId");
    			
    			String processDescr = createProc.getProcessDescr();
    			log.debug("processId description1: " + processDescr);
				
				if (sProcessId != null)
					sProcessId = sProcessId.trim();
				
				log.debug("processId in request is: " + sProcessId);

    			// Only a missing parameter is rejected; the exception is caught by the outer
    			// handler and yields the failure forward.
    			if (sProcessId == null)
    			{
    				throw new Exception("Need a valid process Id");
    			}
    			
    			String packageId = createProc.getProcessPackageId();
    			if (packageId != null) {
    				packageId = packageId.trim();
    			}
    			log.debug("package id in request is: " + packageId);
    			// With no package id in the form, the package is looked up from the process
    			// definition id; if that also finds none, the request fails.
    			if (packageId == null) {
    				packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(sProcessId);
					if (packageId == null) {
                		throw new Exception("Need a valid package Id");
                	}
    			}

    			log.debug(sUserName);

    			WfProcess proc = null;

    			// The engine name comes from a servlet context init parameter, not from the
    			// request.
    			String engineName = (String) session.getServletContext().getInitParameter("Shark_Survey_client_enginename");
				
				log.debug("Engine name:" + engineName);
				
				SharkTransaction sharkTransaction = null;
				InternalSharkTransactionManager mgr = SharkTransactionInternalUtils.getInternalSharkTransactionManager();
				// Every step from connecting through locale creation joins this one transaction.
				// Nothing is visible to others until the commit below.
				TransactionStatus txStatus = mgr.getTransaction(new DefaultTransactionDefinition());
				
				try {
					sharkTransaction = mgr.getSharkTransaction();
					
					SharkConnection sConn = null;

					try {
						sConn = Shark.getInstance().getSharkConnection();
						// The connection is used only to create the process. It is disconnected in
						// the finally block, while the later steps work through the transaction
						// and the process object alone.
						sConn.connect(sharkTransaction, sUserName, sPassword, engineName, null);
	
						proc = sConn.createProcess(sharkTransaction, packageId, sProcessId);
					} finally {
						sConn.disconnect(sharkTransaction);
					}

					// Default variables are set before start() and stored to the database after
					// it, all against the package resolved from the new process.
					org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(sharkTransaction, proc);
					Tools.SetDefaultVariablesForCreateProcess(sharkTransaction, sUserName, proc, sProcessId, pack);
					proc.start(sharkTransaction);
					
					DBManagement dbManagament = new DBManagement();
					dbManagament.SaveVariableValuesToDB(sharkTransaction, pack, proc, null);
					
					ProcessLocale.createProcessLocaleWithSubFlow(
							sharkTransaction,
							proc.key(sharkTransaction),
							proc.name(sharkTransaction),
							sProcessId);
					
					// Commit happens only after every step has succeeded. Any exception rolls all
					// of them back and is rethrown, so the outer catch returns the failure
					// forward.
					mgr.commit(txStatus);
				} catch (Exception e) {
					log.error(e.getLocalizedMessage(), e);
					mgr.rollback(txStatus);
					throw e;
				}

    			java.util.Date dt2 = new java.util.Date();
				long lTimeDiff = dt2.getTime() - dt.getTime();

				log.debug("processCreated in: " + lTimeDiff);
				
				// Separate timer for the task search, logged as its own duration.
				java.util.Date dtStart = new java.util.Date();

    			String taskPathWithParams = "";
    			String sActivityId = "";
    			boolean bCanMakeTask = false;

    			WfActivityIterator oActivityIteratorOpen = proc.get_activities_in_state("open.running");
    			WfActivity oActivityOpen = null;
    			log.debug("Liczba otwartych zadań z tego procesu:" + oActivityIteratorOpen.how_many());
    			// The count is read once, and get_next_object is called exactly that many times.
    			int iCnt = oActivityIteratorOpen.how_many();

    			for (int z = 0; z < iCnt;z++)
    			{
    				oActivityOpen = (WfActivity) oActivityIteratorOpen.get_next_object();
    				WfAssignmentIterator oAssignmentIterator = oActivityOpen.get_iterator_assignment();
    				WfAssignment oAssignment = null;
    				int iAssCnt = oAssignmentIterator.how_many();

					// A running activity with no assignments is searched through the processes
					// performing it. In each one, the first not-started activity assigned to the
					// user is taken.
					if (iAssCnt == 0)
					{
						// no assignments here: look for a startable task of the user in the subprocesses
						WfProcess[] aWfProcess = oActivityOpen.get_sequence_performer(0);

						for (int x = 0; x < aWfProcess.length; x++)
						{
							WfProcess wfSubProcess = (WfProcess) aWfProcess[x];
							WfActivityIterator oActivityIterator = wfSubProcess.get_activities_in_state("open.not_running.not_started");
							WfActivity oActivity = null;
							int iSubProcessTaskCnt = oActivityIterator.how_many();

							log.debug("Liczba zadan podprocesu ktore mozna uruchomic:" + oActivityIterator.how_many());
							for (int y = 0; y < iSubProcessTaskCnt; y++)
							{
								oActivity = (WfActivity) oActivityIterator.get_next_object();
								WfAssignmentIterator oSubProcessAssignmentIterator = oActivity.get_iterator_assignment();
								WfAssignment oSubProcessAssignment = null;
								int iSubProcessAssCnt = oSubProcessAssignmentIterator.how_many();
								for (int k = 0; k < iSubProcessAssCnt; k++)
								{
									oSubProcessAssignment = (WfAssignment) oSubProcessAssignmentIterator.get_next_object();
									if (oSubProcessAssignment.assignee() != null)
									{
										String sPerformer = oSubProcessAssignment.assignee().resource_key();
										// The match is an exact, case-sensitive comparison of the
										// assignee's resource key with the session user name.
										// Assignments with no assignee are skipped.
										if (sPerformer.compareTo(sUserName) == 0)
										{
											// Here the redirect uses the subprocess key rather
											// than the new process key.
											sProcessId = wfSubProcess.key();
											sActivityId = oActivity.key();
											bCanMakeTask = true;
											break;
										}
									}
								}
								// The flag propagates the break outward, one loop level at a time,
								// so the first match wins.
								if (bCanMakeTask)
								{
									break;
								}
							}
						}
					} else
					{
						for (int x = 0; x < iAssCnt; x++)
						{
							oAssignment = (WfAssignment) oAssignmentIterator.get_next_object();
							if (oAssignment.assignee() != null)
							{
								String sPerformer = oAssignment.assignee().resource_key();
								if (sPerformer.compareTo(sUserName) == 0)
								{
									sProcessId = proc.key();
									sActivityId = oActivityOpen.key();
									bCanMakeTask = true;
									break;
								}
							}
						}
					}

    				if (bCanMakeTask)
    				{
    					break;
    				}
    			}

    			// This scan of not-started activities of the new process runs even when the first
    			// scan succeeded. In that case the already set flag stops it after its first
    			// activity.
    			WfActivityIterator oActivityIterator = proc.get_activities_in_state("open.not_running.not_started");
    			WfActivity oActivity = null;
    			iCnt = oActivityIterator.how_many();
    			
    			log.debug("Liczba zadan ktore mozna uruchomic:" + oActivityIterator.how_many());
    			for (int z = 0; z < iCnt; z++)
    			{
    				oActivity = (WfActivity) oActivityIterator.get_next_object();
    				WfAssignmentIterator oAssignmentIterator = oActivity.get_iterator_assignment();
    				WfAssignment oAssignment = null;
    				int iAssCnt = oAssignmentIterator.how_many();

    				for (int x = 0; x < iAssCnt; x++)
    				{
    					oAssignment = (WfAssignment) oAssignmentIterator.get_next_object();
    					if (oAssignment.assignee() != null)
    					{
    						String sPerformer = oAssignment.assignee().resource_key();
    						if (sPerformer.compareTo(sUserName) == 0)
    						{
    							sProcessId = proc.key();
    							sActivityId = oActivity.key();
    							bCanMakeTask = true;
    							break;
    						}
    					}
    				}
    				if (bCanMakeTask)
    				{
    					break;
    				}
    			}
					java.util.Date dtEnd = new java.util.Date();
					long lTimeDiffCheck = dtEnd.getTime() - dtStart.getTime();
					log.debug("Check performer after create new proces in:" + lTimeDiffCheck);
					if (bCanMakeTask)
					{
						// With activity key A1 and process key P1 this gives
						// /ProcesActivity.do?activityId=A1&processKey=P1.
						taskPathWithParams = String.format("/ProcesActivity.do?activityId=%s&processKey=%s",
								sActivityId, sProcessId);

						request.setAttribute("auditSuccess", true);
						
						// The second argument makes this a client redirect rather than a
						// server-side forward.
						return new ActionForward(taskPathWithParams, true);
					} else
					{
						// When no open or startable activity is assigned to the user, the browser
						// is redirected to the work list.
						return new ActionForward("/ShowWorkListAction.do", true);
					}

			}
			else
			{
				return mapping.findForward("welcome");
			}
		}
		catch (Exception e)
		{
			log.error("No ok 3", e);
		}
		return mapping.findForward("failure");
	}
}
