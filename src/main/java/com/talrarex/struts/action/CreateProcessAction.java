/*
 * Starts a workflow process for the logged-in user, then sends the browser to the first task in it
 * that the user can take. execute checks the session and the user's create right for the requested
 * process definition, and resolves the package id. It then creates, initialises and starts the
 * process in one Shark transaction, which also stores the variable values and the locale records.
 * After commit it searches running and not-started activities, including those of subprocesses,
 * for an assignment to the user and redirects to that activity or to the work list. Any exception
 * ends on the "failure" forward with a failed audit entry.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.CreateProcessForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.SharkUtils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Slf4j
public class CreateProcessAction extends Action
{
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception 
    {
        // Every exception below ends in the final catch, which turns it into a failed audit entry
        // and the "failure" forward. This includes the explicit "Need a valid ..." exceptions and
        // rethrown transaction failures.
        try
        {
        	log.info("**********CreateProcessAction1*****************");
        	// Start time for the "processCreated in" log line, which covers the rights check,
        	// creation and commit together.
        	Date dt = new Date();

            CreateProcessForm createProc = (CreateProcessForm) form;
            
            //analiza danych wejsciowych
            //**************************
            
            //sprawdzenie czy user jest zalogowany
            //*************************************
            HttpSession oSession = request.getSession(false);
            // A missing session, or one without "username", counts as not logged in.
            // getSession(false) keeps this check from creating a new session.
            if(oSession == null || oSession.getAttribute("username") == null)
            {
            	return mapping.findForward("welcome");
            }
            String sUserName = (String)oSession.getAttribute("username");            
                             
            //sprawdzenie czy user ma prawa
            //*****************************            
            String processId = request.getParameter("processId");
            String processDescr = createProc.getProcessDescr();
            
            // The right is checked on the path system/workflow/processes/create/<processId>. Only
            // the result 0 allows creation; any other value takes the no-rights branch. processId
            // reaches this check before it is trimmed below, so surrounding spaces are part of the
            // path.
            int rights = Authorization.checkRight(
                    RightTreeBuilder.builder().
                    system().
                    workflow().
                    processes().
                    create().
                    custom(processId).
                    build(), sUserName, false, false);
            if(rights == 0)
            {
            	log.info("processId description1: "+processDescr);
            	
                //uruchomienie procesu
                //********************
            	if (processId != null){
            		processId = processId.trim();
            	}
            	log.info("processId in request is: " + processId);
                // Only null is rejected here; an empty or blank id is passed on to process
                // creation.
                if (processId == null) {
                	throw new Exception( "Need a valid process Id" );
                }
                
                // The package id from the form is used when present. Otherwise it is looked up
                // from the process definition id, and a failed lookup aborts with an exception.
                String packageId = createProc.getProcessPackageId();
            	if (packageId != null){
            		packageId = packageId.trim();
            	}
            	log.info("package id in request is: " + packageId);
                if (packageId == null) {
                	packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processId);
                	
                	if (packageId == null){
                		throw new Exception( "Need a valid package Id" );
                	}
                }
                
                log.info(sUserName);
                
                
                // The engine name is read from the servlet context only to be logged.
                String engineName = oSession.getServletContext().getInitParameter("Shark_Survey_client_enginename");
                log.info("Engine name:"+engineName);                                
                
            	WfProcess proc = null;                
            	SharkTransaction sharkTransaction = null;
            	
                // Creation, default variables, start, variable storage and locale creation all run
                // in this one transaction, so a failure in any step rolls all of them back.
                InternalSharkTransactionManager mgr = SharkTransactionInternalUtils.getInternalSharkTransactionManager();
                TransactionStatus txStatus = mgr.getTransaction(new DefaultTransactionDefinition());
                String procMaskName;
                try {                   
                    sharkTransaction = mgr.getSharkTransaction();
                    
                    // The Shark connection is opened for sUserName, and the process is created
                    // from the resolved package id and definition id.
                    proc = 
                        SharkUtils.createSharkConnection(sUserName)	
                        .createProcess(sharkTransaction, packageId, processId );
                    
                    org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(sharkTransaction, proc);
                    // Default variables are set before proc.start, so they are in place when the
                    // process begins running.
                    CoreTools.SetDefaultVariablesForCreateProcess(sharkTransaction, sUserName, proc, processId, pack);
                    proc.start(sharkTransaction);
                                      
                    //storing process frame variables in table
                    //****************************************                    
                    DBManagement dbManagament = new DBManagement();
                    // Variable values are saved after start, still inside the same transaction.
                    dbManagament.SaveVariableValuesToDB(sharkTransaction, pack, proc, null);

                    // The process name is read inside the transaction because it is needed later
                    // for the localized name in the audit entry.
                    procMaskName = proc.name(sharkTransaction);
                    
                    ProcessLocale.createProcessLocaleWithSubFlow(sharkTransaction, proc.key(sharkTransaction), procMaskName, processId);
                                       
                    mgr.commit(txStatus);
                } catch (Exception ex) {
                    try {
                        if (proc != null) {
                            rollbackPmIdxData(sharkTransaction, proc.key(sharkTransaction));
                        }  
                    } catch (Exception e) {
                        log.error("Cannot rollback pmIdxData: " + e.getMessage(), e);
                    } finally {
                        mgr.rollback(txStatus);
                    }                    
                    throw ex;
                }
                
                Date dt2 = new Date(); 

                log.info("processCreated in: "+(dt2.getTime()-dt.getTime()));
               
                Date dtStart = new Date();                
                
                String sProcessId = "";
                String sActivityId = "";
                boolean bCanMakeTask = false;
                
                                                
                //finding open tasks in new process
                //*********************************
                WfActivityIterator oActivityIteratorOpen = proc.get_activities_in_state("open.running");
                WfActivity oActivityOpen = null;
                log.info("Liczba otwartych zadań z tego procesu:"+oActivityIteratorOpen.how_many());
                // iCnt is read once, and get_next_object advances the same iterator, so each pass
                // takes the next activity.
                for(int z=0,iCnt=oActivityIteratorOpen.how_many(); z<iCnt; z++)
                {
                    oActivityOpen = oActivityIteratorOpen.get_next_object();
                    WfAssignmentIterator oAssignmentIterator = oActivityOpen.get_iterator_assignment();
                    WfAssignment oAssignment = null;
                    int iAssCnt = oAssignmentIterator.how_many();
                    if(iAssCnt==0)
                    {
                    	// get_sequence_performer(0) yields the subprocesses that perform this
                    	// activity; each one is searched in turn.
                    	WfProcess[] aWfProcess = oActivityOpen.get_sequence_performer(0);

                    	for(int y=0;y<aWfProcess.length;y++){
                    		WfProcess wfSubProcess = aWfProcess[y];
                    		WfActivityIterator oActivityIterator = wfSubProcess.get_activities_in_state("open.not_running.not_started");
                    		WfActivity oActivity = null;
                    		log.info("Liczba zadan podprocesu ktore mozna uruchomic:"+oActivityIterator.how_many());
                    		for(int i=0,iSubProcessTaskCnt=oActivityIterator.how_many(); i<iSubProcessTaskCnt; i++)
                    		{
                    			oActivity = oActivityIterator.get_next_object();
                    			WfAssignmentIterator oSubProcessAssignmentIterator = oActivity.get_iterator_assignment();
                    			WfAssignment oSubProcessAssignment = null;
                    			for(int k=0,iSubProcessAssCnt=oSubProcessAssignmentIterator.how_many(); k<iSubProcessAssCnt; k++)
                    			{
                    				oSubProcessAssignment = oSubProcessAssignmentIterator.get_next_object();
                                    // Assignments without an assignee are skipped rather than
                                    // compared.
                                    if(oSubProcessAssignment.assignee() == null){
                            			continue;
                                    }                                    
                                    String sPerformer = oSubProcessAssignment.assignee().resource_key();							
                                    // compareTo()==0 means the resource key and the login name
                                    // match exactly, including case.
                                    if(sPerformer.compareTo(sUserName)==0)
                                    {
                                    	// For a subprocess match, the target process key is the
                                    	// subprocess's key, not the new process's key.
                                    	sProcessId = wfSubProcess.key();
                                		sActivityId = oActivity.key();
                                        bCanMakeTask = true;
                                        break;
                                    }
                    			}
                    			// Stops scanning this subprocess's activities once a match is
                    			// found.
                    			if(bCanMakeTask){
                    				break;
                    			}
                    		}                    			
                    	}                    	
                    	
                    }
                    else
                    {
                        for(int x=0; x<iAssCnt; x++)
                        {
                            oAssignment = oAssignmentIterator.get_next_object();
                            if(oAssignment.assignee() == null){
                                continue;
                            }
                            String sPerformer = oAssignment.assignee().resource_key();
                            if(sPerformer.compareTo(sUserName)==0)
                            {
                                sProcessId = proc.key();
                                sActivityId = oActivityOpen.key();
                                bCanMakeTask = true;
                                break;
                            }
                        }
                    }
                    // Ends the running-activity scan at the first activity that produced a match.
                    if(bCanMakeTask){
                        break;
                    }
                }
                                
                
                //finding tasks ready to start in new process
                //*******************************************
                WfActivityIterator oActivityIterator = proc.get_activities_in_state("open.not_running.not_started");
                WfActivity oActivity = null;
                log.info("Liczba zadan ktore mozna uruchomic:"+oActivityIterator.how_many());
                for(int z=0,iCnt=oActivityIterator.how_many(); z<iCnt; z++)
                {
                    oActivity = oActivityIterator.get_next_object();
                    WfAssignmentIterator oAssignmentIterator = oActivity.get_iterator_assignment();
                    WfAssignment oAssignment = null;
                    for(int x=0,iAssCnt=oAssignmentIterator.how_many(); x<iAssCnt; x++)
                    {
                        oAssignment = oAssignmentIterator.get_next_object();
                        if(oAssignment.assignee() == null){
                        	continue;
                        }                                    
                        String sPerformer = oAssignment.assignee().resource_key();							
                        if(sPerformer.compareTo(sUserName)==0)
                        {
                    		sProcessId = proc.key();
                    		sActivityId = oActivity.key();
                            bCanMakeTask = true;
                            break;
                        }
                    }
                    if(bCanMakeTask){
                        break;
                    }
                }
                
                Date dtEnd = new Date();
                log.info("Check performer after create new proces in:"+(dtEnd.getTime()-dtStart.getTime()));

                
                // The audit parameters are the definition id, the package id and the process name
                // localized from procMaskName.
                Map<String,Object> params = new HashMap<String, Object>();
                
                String procesName = LanguageUtils.getProcessName(procMaskName, processId);
                params.put("processId", processId);
                params.put("processPackageId", packageId);   
                params.put("procesName", procesName);
                // The success audit entry is attached to the request under the "audit" attribute.
                request.setAttribute("audit", AuditBuilder.getInstance().
                        type(AuditTypes.AUDIT_CREATE_PROCESS).
                        success(true).
                        params(params).
                        build());
                
                log.info( MessageHelper.getMessage("createNewProcess") + " - processId: " + processId + ", procesName: " + procesName );
                if(bCanMakeTask)
                {
                	// Example: activity key "a1" in process "p1" gives
                	// "/ProcesActivity.do?activityId=a1&processKey=p1". The keys are inserted
                	// without encoding.
                	String taskPathWithParams =  String.format("/ProcesActivity.do?activityId=%s&processKey=%s", sActivityId, sProcessId);
                    String redirect = request.getParameter("redirect");
                    // The redirect parameter is appended URL-encoded as a single query value.
                    if(redirect != null) {
                    	// Example: redirect "/a?b=1" is appended as "&redirect=%2Fa%3Fb%3D1", so
                    	// its own ? and = cannot split the outer query.
                    	taskPathWithParams += "&redirect=" + URLEncoder.encode(redirect, "UTF-8");
                    }
                    // The true flag makes Struts send a client redirect rather than a server-side
                    // forward.
                    return new ActionForward(taskPathWithParams, true);
                }
                else
                {
                    // When no task matched the user, the browser is redirected to the work list.
                    return new ActionForward("/ShowWorkListAction.do", true);
                }
                
            }else{
            	// Every non-zero rights result ends here, with a failed audit entry that carries
            	// the localized message.
            	log.info(MessageHelper.getMessage("Brak_uprawnien_aby_utworzyc_proces"));
                Map<String,Object> params = new HashMap<String, Object>();
                params.put("ERROR_MESSAGE", MessageHelper.getMessage("Brak_uprawnien_aby_utworzyc_proces"));    
                request.setAttribute("audit", AuditBuilder.getInstance().
                        type(AuditTypes.AUDIT_CREATE_PROCESS).
                        success(false).
                        params(params).
                        build());
            	return mapping.findForward("failure");
            }            
        } 
        catch(Exception e)
        {
        	log.error(e.getMessage(), e);
			Map<String,Object> params = new HashMap<String, Object>();
            params.put("ERROR_MESSAGE", e.getLocalizedMessage());
			request.setAttribute("audit", AuditBuilder.getInstance().
		            type(AuditTypes.AUDIT_CREATE_PROCESS).
		            success(false).
		            params(params).
		            build());
        	return mapping.findForward("failure");
        }
    }

    /**
     * Removes a process's pmIdx data during rollback. The process key is mapped to its definition
     * id, and the definition id to its process-types table, which goes to
     * CoreTools.rollbackPmIdxData. When no definition id is found, nothing is done.
     */
    private void rollbackPmIdxData(SharkTransaction sharkTransaction, String processId) {
        String procDefId = SharkFunctions.getProcessDefId(sharkTransaction, processId);
        if (procDefId != null) {
            String pmIdxTable = CoreTools.GetProcessTypesTable(procDefId);
            CoreTools.rollbackPmIdxData(processId, pmIdxTable);
        }
    }
}
