/*
 * Struts action that builds the document list page for one workflow process activity. It checks
 * the session user, loads the activity through the workflow engine and reads the comma-separated
 * "DocIds" process variable. It then finds the matching documents across all document classes and
 * sorts them newest first. Next it checks the user's release and document-class rights over one
 * shared database connection, and marks documents whose class has a rewrite-index handler among
 * its delete-from-process actions. Results go into request attributes, and the "resultList"
 * request attribute picks one of two forwards.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.util.SharkUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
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
import org.enhydra.shark.api.client.wfmodel.WfActivity;

public class ShowDocumentsAction extends Action{

	private static Logger log = Logger.getLogger(ShowDocumentsAction.class);
	
	/**
	 * Akcja zwraca na stronę listę dokumentów procesu ||
	 * Action returns to the site list of all documents ||
	 */
	public ActionForward execute(	ActionMapping mapping,
									ActionForm form,
									HttpServletRequest request,
									HttpServletResponse response) {
		
		log.info("******************************ShowDocumentsAction********************");
		
		// getSession(false) never creates a session, so a missing session or one without
		// "username" is sent to "disconnect" before any work is done.
		HttpSession session = request.getSession(false);
		if(session == null || session.getAttribute("username")==null)
			return mapping.findForward("disconnect");
		
		String sUserName = (String)session.getAttribute("username");
		String activityId = request.getParameter("activityId");
		String processId = request.getParameter("processId");
		
		// ustalenie czy należy pokazać uzytkownikowi przycisk "naprawa indeksu"
		// przycisk jest wyswietlany dla dokumentow, ktorych typ ma akcje typu REWRITE_IDX_FROM_DOC_TO_PROCESS
		boolean bRewriteIdxFromDocToProcess = false;
		// Comma-separated ids of documents that get the index repair button; it stays empty when
		// no document qualifies, and its trailing comma is trimmed after the loop.
		String rewriteIdxDocIds = "";

		String message = request.getParameter("message");
		request.setAttribute("message", message);

		log.info("processId:"+processId+" activityId:"+activityId+" message:"+message);
	
		// Stays empty if the activity is not found, DocIds is absent or any step throws, so the
		// page always receives a list.
		List<ActivityVariable> alFiles = new ArrayList<ActivityVariable>();
		
		String varDocValue = "";
		
		try
		{
			// Pobiera aktywnosc
			// Gets activity
			String sActivityId = activityId;
			WfActivity currentActivity = SharkFunctions.GetWfActivity(SharkUtils.createExecutionAdministration(sUserName), processId, sActivityId);
			if(currentActivity!=null)
			{
				Map processContext = currentActivity.process_context();
				String sName = "DocIds";
				log.info("Odczytuje wartosc dla zmiennej: "+sName);
				
				if(!processContext.containsKey(sName))
				{
					log.warn("Brak zmiennej DocIds");
				}
				else
				{
					Object objDocValue = processContext.get(sName);
					// A null variable value becomes "", whose split yields only an empty entry, so
					// no document is looked up.
					if(objDocValue == null) objDocValue = "";
					varDocValue = objDocValue.toString();
					log.info("Odczytana wartosc:" + varDocValue);
					
					// pobiera Clasy dokumentow
					// gets document classes
					DBManagement dbm = new DBManagement();
					List<DocClassTable> alDocClasses = dbm.GetAllDocClasses();
					
					alFiles = DocumentSearch.findDocumentsForProcess(varDocValue, processId, activityId, sUserName, alDocClasses);
					
					// Returns 1 when o1 is earlier, which sorts the list by date in descending
					// order: a later document comes before an earlier one, and equal dates compare
					// as 0.
					Collections.sort(alFiles, new Comparator<ActivityVariable>(){
						public int compare(ActivityVariable o1, ActivityVariable o2) {
							
							if(o1.getExtendedDocumentData().getDate().before(o2.getExtendedDocumentData().getDate()))
								return 1;
							return o1.getExtendedDocumentData().getDate().after(o2.getExtendedDocumentData().getDate()) ? -1 : 0;
						}
					});
					
					// pobiera definicje procesu
					String sProcessDefId = SharkFunctions.getProcessDefId(processId);
					
					ArrayList testTemplates = dbm.GetAllDocumentTemplates(sProcessDefId);
					
					if(testTemplates==null || testTemplates.size()<=0)
						request.setAttribute("Templates", "false");
					
					//testuje prawa do DocClasses
					request.setAttribute("DocClasses", "false");
					// Holds the result code of the most recent CheckRight call, where 0 or 1 means
					// granted; after the try it holds the general document-class check, which
					// alone decides "DocClasses".
					int iConnection = 0;
					Connection connection = null;
					try{
						connection = DBManagement.ConnectToDB();
						
						// Both flags restart at "false" here; Templates becomes "true" only
						// together with Release, and only when the process definition has
						// templates.
						request.setAttribute("Release", "false");
						request.setAttribute("Templates", "false");
						
						// Release becomes "true", and Templates too when the process has templates,
						// as soon as any one class grants the release right, and the loop stops there.
						for (int i = 0; i < alDocClasses.size(); i++) {
							DocClassTable docClass = alDocClasses.get(i);
							
							String docclassId = docClass.getId().toString();
							log.info("ChechRight");
							String rightType = RightTreeBuilder.builder().system().archive().docClasses().custom(docclassId).release().process().build();
							iConnection = Authorization.CheckRight(rightType,sUserName,false,connection);
							if((iConnection==0) || (iConnection==1)){
								log.info("Sa uprawnienia do dodawania dokumentow.");
								request.setAttribute("Release", "true");
								if(testTemplates!=null && testTemplates.size()>0)
									request.setAttribute("Templates", "true");
								break;
							}
						}
						
						// Checked after the loop on purpose, so this general right's result is the
						// one left in iConnection and tested below.
						String rightType = RightTreeBuilder.builder().system().archive().docClasses().build();
						iConnection = Authorization.CheckRight(rightType,sUserName,false,connection);
					}
					finally{
						// Closes the connection even when a right check throws; the exception then
						// reaches the outer catch, and "DocClasses" stays "false".
						DBManagement.CloseConnection(connection);
					}          
					if((iConnection==0) || (iConnection==1)){
						request.setAttribute("DocClasses", "true");
					}
					
					List<ActionTable> atList = new ArrayList<ActionTable>();
					// Each non-empty id is handled, so "12,,15" yields the documents 12 and 15.
					for(String fileId: varDocValue.split(",")){
						if(!fileId.equals("")){
							// An empty class id comes back when no class matches the document.
							String documentDocClassId = GetDocClassIdForDocument(alDocClasses,fileId);
							atList.clear(); // the actions of this document's class only
							atList.addAll(DBManagement.GetActionsByType(documentDocClassId,DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS));
							for(ActionTable at:atList){
								try {
									// One matching action is enough, and the break keeps an id
									// from being added twice; an error from a single action is
									// logged and the loop goes on.
									if(at.getHandlerType().compareTo(DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS)==0){
										rewriteIdxDocIds += fileId+",";
										bRewriteIdxFromDocToProcess = true;
										break;
									}	
								} catch (Exception e) {log.error(e.getMessage(),e);}                        
							}
						}
					}
					// For example, "12,15," becomes "12,15".
					if(rewriteIdxDocIds.endsWith(",")) rewriteIdxDocIds = rewriteIdxDocIds.substring(0,rewriteIdxDocIds.length()-1);
				}
			}
		}catch(Exception ex)
		{
			// Any failure above ends up here; attributes already set keep their values, and the
			// rest keep their defaults.
			log.info("Brak zmiennej DocIds w liscie zmiennych...");
			log.error(ex.getMessage(),ex);
		}
		
		request.setAttribute("activityId", activityId);
		request.setAttribute("processId", processId);
		request.setAttribute("ShowDoc", "TRUE");
		request.setAttribute("alFiles", alFiles);
		request.setAttribute("bRewriteIdxFromDocToProcess", bRewriteIdxFromDocToProcess);
		request.setAttribute("rewriteIdxDocIds", rewriteIdxDocIds);
		
		// Read as a request attribute, not a parameter, so only code that handled this request
		// earlier can set it.
		String resultList=(String)request.getAttribute("resultList");
		if((resultList!=null)&&(resultList.compareToIgnoreCase("simple")==0)){
			return mapping.findForward("showNewDocumentsInTask");
		}
		else{
			return mapping.findForward("showDocuments");
		}  
	}

	/**
	 * For each class in list order, asks for the newest version of the file under the "admin" user
	 * and that class id. It accepts the first class whose returned data reports the same class id.
	 * It returns "" for a null or empty list, when no class matches, or on any error.
	 */
	private static String GetDocClassIdForDocument(List<DocClassTable> docClasses, String sFileId) {
		String sDocClassId = "";
		FileVersionsManager fvm = null;
		try {
			fvm = new FileVersionsManager();       
			
			DocClassTable docClass;
			if(docClasses!=null && docClasses.size()>0){
				for(Iterator it = docClasses.iterator();it.hasNext();){
					docClass = (DocClassTable)it.next();
					if(docClass == null) continue;
					Long lDocClassId = docClass.getId();
					if(lDocClassId == null) continue;
					// Long.valueOf throws on a non-numeric id, which ends the whole search through
					// the catch, and "" is returned.
					ExtendedDocumentData edd = fvm.findNewestVersion(Long.valueOf(sFileId),"admin",lDocClassId.toString());
					if(edd == null) continue;
						long thisDocClassId = edd.getLDocClassId();
					if(thisDocClassId == lDocClassId.longValue() ){
						sDocClassId = lDocClassId.toString();
						break;
					}
				}			
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}        
		return sDocClassId;
	}	
}
