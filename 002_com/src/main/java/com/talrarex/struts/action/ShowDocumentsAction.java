/*
 * Builds the document list page for one workflow activity. execute needs a logged-in session,
 * connects to the Shark execution administration as the session user and reads the comma-separated
 * DocIds process variable of the activity. It loads the matching documents through DocumentSearch
 * and sorts them newest first. It then sets request flags from the release and template rights,
 * and collects the ids whose DELETE_DOCUMENT_FROM_PROCESS actions use the
 * REWRITE_IDX_FROM_DOC_TO_PROCESS handler, using GetDocClassIdForDocument to find each id's
 * document class. Any failure is logged and the view still gets every attribute with its default.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/** Struts ACTION wyswietlajaca dokumenty procesu. 
 *  
 */

public class ShowDocumentsAction extends Action {
 private static Logger log = Logger.getLogger(ShowDocumentsAction.class);
public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
{
		
		log.debug("******************************ShowDocumentsAction********************");
		HttpSession session = request.getSession(false);
		// Without a session, or without a username in it, the user goes to the disconnect forward;
		// getSession(false) keeps this check from creating a new session.
		if(session==null || session.getAttribute("username")==null) return mapping.findForward("disconnect");
		
		String sUserName = (String)session.getAttribute("username");
		String activityId = request.getParameter("activityId");
		String processId = request.getParameter("processId");

		//okreslenie czy dla dokumentów należy uruchomic procedury REWRITE_IDX_FROM_DOC_TO_PROCESS:
		boolean bRewriteIdxFromDocToProcess=false;
		// Comma-separated ids that need the rewrite procedure; it stays empty and the flag stays
		// false when DocIds is missing or any step throws.
		String rewriteIdxDocIds="";
		
		String message = request.getParameter("message");
		request.setAttribute("message", message);
		log.debug("processId:"+processId+" activityId:"+activityId+" message:"+message);
		
		List<ActivityVariable> alFiles = new ArrayList<ActivityVariable>();
		
		WfActivity currentActivity;
		try
		{
			String domain = (String) session.getAttribute("domain");
			ExecutionAdministration executionAdmin = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			// A domain other than plusworkflow connects with an empty password; a null domain or
			// plusworkflow uses the password kept in the session.
			if(domain !=null && domain.compareTo("plusworkflow") != 0) {
				executionAdmin.connect((String)session.getAttribute("username"),"","KlientTestowy",null);
			} else {
				executionAdmin.connect((String)session.getAttribute("username"),
						(String)session.getAttribute("password"),
						"KlientTestowy",null);
			}
			
			currentActivity = SharkFunctions.GetWfActivity(
					executionAdmin, processId, activityId);
		
			// When no activity is found none of the lookups run, and the view gets an empty list
			// with all flags at their defaults.
			if(currentActivity != null)
			{
				Map<?,?> processContext = currentActivity.process_context();
							
				String sName = "DocIds";
				log.debug("Odczytuje wartosc dla zmiennej: "+sName);
				if(!processContext.containsKey(sName)){
					log.warn("Brak zmiennej DocIds");
				}else{
					Object objDocValue = processContext.get(sName);
					if(objDocValue==null){
						// A null DocIds is treated as empty text, which splits into one empty id
						// that the action loop below skips.
						objDocValue="";
					}
					
					String varDocValue = objDocValue.toString();
					log.debug("Odczytana wartosc:"+varDocValue);
					
					DBManagement dbm = new DBManagement();
					List<DocClassTable> alDocClasses = dbm.GetAllDocClasses();
					
					alFiles = DocumentSearch.findDocumentsForProcess(varDocValue,
																	 processId,
																	 activityId,
																	 sUserName,
																	 alDocClasses);
			        // Sorts by descending date; every found entry needs extended data with a date,
			        // otherwise the exception reaches the outer catch and the later flags keep
			        // their defaults.
			        Collections.sort(alFiles,
			        		new Comparator<ActivityVariable>() {
								@Override
								public int compare(ActivityVariable o1, ActivityVariable o2) {
									// od najnowszego dokumentu
									return o2.getExtendedDocumentData().getDate().compareTo(
											o1.getExtendedDocumentData().getDate());
								}
							});
			        

				    String sProcessDefId = SharkFunctions.getProcessDefId(processId);
				    ArrayList testTemplates = dbm.GetAllDocumentTemplates(sProcessDefId);
				    if (null == testTemplates || testTemplates.size() <= 0){
				        request.setAttribute("Templates", "false");
				    } 
					request.setAttribute("DocClasses", "false");
					Connection connection = null;
					int iConnection = 0;
					
				    try {
					   connection = DBManagement.ConnectToDB();
					   request.setAttribute("Release", "false");
				        // Templates is reset here, so it ends true only when some class grants the
				        // release right and the process definition has templates.
				        request.setAttribute("Templates", "false");	
					   
					 	// Stops at the first document class whose release right check returns 0 or
					 	// 1.
					 	for(int i=0;i<alDocClasses.size();i++){
					 		DocClassTable docClass = alDocClasses.get(i);
						        
						String docclassId = docClass.getId().toString();
					   log.debug("ChechRight");
					        iConnection = Authorization.CheckRight(
			                         "System.Archive.DocClasses."+docclassId + ".release",
			                         sUserName, 
			                         false, 
			                         connection);
			            
					            if(iConnection==0 || iConnection == 1){
					            	
					            	log.debug("Sa uprawnienia do dodawania dokumentow.");
					            	 request.setAttribute("Release", "true");	
					            	 if (null != testTemplates && testTemplates.size() > 0)
					            	 	request.setAttribute("Templates", "true");
					            	 break; 
					            }
				        	
					    }
				        // The general DocClasses right is checked on the same connection; its
				        // result alone decides the DocClasses flag below, because it overwrites
				        // the value left by the loop.
				        iConnection = Authorization.CheckRight(
		                         "System.Archive.DocClasses",
		                         sUserName, 
		                         false, 
		                         connection);
				    } finally{
					   // Runs even when a right check throws, so the connection is released before
					   // the outer catch logs the error.
					   DBManagement.CloseConnection(connection);
				    }
					
			        if(iConnection==0 || iConnection == 1){
			            	request.setAttribute("DocClasses", "true");
			        }
					
			        //pobranie listy akcji
					List<ActionTable> atList = new ArrayList<ActionTable>();
					// Example: DocIds "12,,34" splits into 12, an empty part and 34; the empty
					// part is skipped, and if both documents have a rewrite handler the list
					// becomes "12,34," and is trimmed below to "12,34".
					for(String fileId:varDocValue.split(",")){
						if(!fileId.equals("")){
							// An id with no matching class gives an empty class id, which is
							// passed on as it is.
							String documentDocClassId = GetDocClassIdForDocument(alDocClasses, fileId);
							atList.clear();
					        atList.addAll(DBManagement.GetActionsByType(documentDocClassId,
								        DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS));
							// Each id is added at most once, because the first action with the
							// rewrite handler ends the scan; an action that throws is logged and
							// the next one is tried.
							for(ActionTable at:atList){											
								try{
									if(at.getHandlerType().compareTo(DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS)==0){
										rewriteIdxDocIds += fileId+",";
										bRewriteIdxFromDocToProcess=true;
										break;								
									}
								}catch(Exception e){
									log.error(e.getMessage(),e);
								}
							}
						}						
					}
					if(rewriteIdxDocIds.endsWith(",")){
						rewriteIdxDocIds = rewriteIdxDocIds.substring(0, rewriteIdxDocIds.length()-1);
					}
				}
			}
		}
		catch(Exception ex)
		{
			log.debug("Brak zmiennej DocIds w liscie zmiennych...");
			log.error(ex.getMessage(),ex);
		}

		request.setAttribute("activityId", activityId);
		request.setAttribute("processId", processId);
		request.setAttribute("ShowDoc", "TRUE");
		request.setAttribute("alFiles", alFiles);
		request.setAttribute("bRewriteIdxFromDocToProcess", bRewriteIdxFromDocToProcess);
		request.setAttribute("rewriteIdxDocIds", rewriteIdxDocIds);
		
		// Read from request attributes rather than parameters, so only an earlier component in the
		// same request can pick the simple view; the comparison ignores case.
		String resultList = (String)request.getAttribute("resultList");
		if(resultList!=null && resultList.compareToIgnoreCase("simple")==0){
			return mapping.findForward("showNewDocumentsInTask");
		}else{
			return mapping.findForward("showDocuments");
		}

	}
	
/**
 * Finds the document class of a file by asking FileVersionsManager, as the admin user, for the
 * newest version of the file under each class in turn. It takes the first class whose returned
 * record names that same class. Example: with classes 3 and 7 and file 34 stored in class 7, the
 * query under 3 returns null or a record of class 7 and is skipped, and the query under 7 matches,
 * so "7" is returned. A null or empty list, no match, or any exception such as a non-numeric id
 * gives an empty string.
 */
private static String GetDocClassIdForDocument(List<DocClassTable> docClasses, String sFileId){
		
		String sDocClassId="";
		FileVersionsManager fvm = null;
		try{
			fvm = new FileVersionsManager();
			
			if(docClasses!=null && docClasses.size()>0){
				
				Long lDocClassId;
				long thisDocClassId;
				for(DocClassTable docClass:docClasses){
					
					if(docClass==null) continue;
					
					lDocClassId = docClass.getId();
					if (lDocClassId == null) continue;
					
					ExtendedDocumentData edd =
						fvm.findNewestVersion(Long.valueOf(sFileId), "admin", lDocClassId.toString());
					if(edd==null) continue;
					
					thisDocClassId = edd.getLDocClassId();
					if(thisDocClassId!=lDocClassId.longValue()) continue;
					
					sDocClassId = lDocClassId.toString();
					break;
				}
			}
		}catch (Exception e) {
			log.error(e.getMessage(),e);
		}

		
		return sDocClassId;
	}

}
