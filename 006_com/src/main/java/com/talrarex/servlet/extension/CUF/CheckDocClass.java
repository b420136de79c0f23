/*
 * Returns, as an ExtJS JSON store, the index fields of a document class named in the request,
 * optionally pre-filled from the variables of a workflow activity. doPost looks up the class and
 * its indexes in the database. When the class also has actions and a process id is given, it opens
 * a Shark transaction and checks that the session user holds the task. It then picks a
 * rewriteIdxFromProcessToDoc action matching the process definition, and that action's
 * index-to-variable mapping fills each index's starting value from the activity context. The
 * transaction is committed on success, rolled back on any Throwable, and unlocked and released
 * before the JSON is written.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class CheckDocClass extends HttpServlet {
    public static Logger log = Logger.getLogger(CheckDocClass.class);
    private static final long serialVersionUID = 1L;
	
    public CheckDocClass() {
        super();
        
    }

	/**
     * Destruction of the servlet. <br>
     */
    public void destroy() {
        super.destroy(); 		
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
    	doPost(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
    	log.trace("************************* CheckDocClass Servlet ****************************");
    	PrintWriter printWriter = null;
    	JsonStore jsonStore = null;
    	GsonCustomUtils gsonCustomUtils = null;
    	List<Map<String,String>> records = null;
    	boolean bSuccess = false;
    	// answerMessage stays -1 unless a class id is found, so a reply with success true and
    	// message -1 means no class of that name exists.
    	String answerMessage = "-1";
    	DBManagement dbm = new DBManagement();
    	ArrayList<IndexTable> indexes = null;
    	ArrayList<ActionTable> allActionsForDocClass = null;
    	ActionTable synchronizeIndexesAction = null;
    	AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
    	String sProcessDefId = "";
    	SharkTransaction st = null;
		Map<String,Object> activityContextMap = null;
		Map<String,String> syncMap = null;
    	
        try
        {
        	records = new ArrayList<Map<String,String>>();
        	String sDocClassName = request.getParameter("docClassName");
        	// A missing docClassName makes decode throw; the Throwable handler then answers with
        	// -1 and success false.
        	sDocClassName = URLDecoder.decode(sDocClassName, "UTF-8");
        	String sDocClassId = "";
        	String sProcessId = request.getParameter("processId");
        	String sActivityId = request.getParameter("activityId");
        	
       
        	if(sDocClassName!= null) {
        		DocClassTable docClassTable = dbm.getDocClassByName(sDocClassName);
        		if (docClassTable != null) {
        			Long lDocClassId = docClassTable.getId();
        			if(lDocClassId!= null) {
        				sDocClassId = lDocClassId.toString();
        				answerMessage = sDocClassId;
        				// Without indexes nothing else is read and records stays empty.
        				indexes = DBManagement.GetAllIndecies(sDocClassId);
       					if (indexes!= null && indexes.size()>0) {
       						allActionsForDocClass = DBManagement.GetAllActions(sDocClassId);

       						if (allActionsForDocClass!= null && allActionsForDocClass.size()>0) {
       							// Pre-filling needs a process; without processId no transaction is
       							// opened, and every index gets an empty value.
       							if (!Tools.isNullOrEmpty(sProcessId)) {
       								st = Shark.getInstance().createTransaction();
            						// Connects as the user named in the Shark property
            						// SchedulerToolAgent.sharkUsername, with double quotes
            						// stripped, and with the admin password from the system
            						// properties.
            						String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
            						String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);
            						ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();		
            						ea.connect(st,username,password,"KlientTestowy",null);
            						// the task's values go only to a user the task is assigned to
            						String sUserName = (String) request.getSession().getAttribute("username");
            						// A null assignment means the session user does not hold this
            						// task; the exception is caught below, the transaction is
            						// rolled back, and -1 is returned with no records.
            						if (ea.getAssignment(st, sProcessId, sActivityId, sUserName) == null) {
            							throw new IllegalAccessException("The task " + sActivityId + " is not assigned to " + sUserName);
            						}
       								if(adminMisc != null)
       									sProcessDefId = adminMisc.getProcessDefinitionId(st, sProcessId);
       								
       								
       								
       								// Only the first action of type rewriteIdxFromProcessToDoc,
       								// compared ignoring case, whose value equals the process
       								// definition id is used; later matches are skipped.
       								for (ActionTable oneAction : allActionsForDocClass) {
       									if (oneAction == null) {
       										continue;
       									}
       									String sActionType = oneAction.getActionType();
       									log.debug("ActionType: "+sActionType);
       									if (!sActionType.equalsIgnoreCase("rewriteIdxFromProcessToDoc")) {
       										continue;
       									}
       									String sActionValue = oneAction.getActionValue();
       									if (sActionValue.equalsIgnoreCase(sProcessDefId)) {
       										synchronizeIndexesAction = oneAction;
       										break;
       									}       		
       								}
       								if (synchronizeIndexesAction!= null) {
       									activityContextMap = SharkClientFunctions.getActivityContextMap(st, sProcessId, sActivityId);
       									syncMap = new HashMap<String,String>();
       									String sActionValue2 = synchronizeIndexesAction.getActionValue2();
       									// Example: 7=amount&9=date maps the names of indexes 7 and
       									// 9 to the variables amount and date; a pair without
       									// exactly one = or with an unknown index id is skipped.
       									if (!Tools.isNullOrEmpty(sActionValue2)) {
       										//idxId1=variableId1&idxId2=variableId2
       										String[] ampSplitTab = sActionValue2.split("&");
       										for (String oneAmpSplit : ampSplitTab) {
        										String[] equalSplitTab = oneAmpSplit.split("=");
        										if (equalSplitTab.length == 2) {
        											IndexTable index = DBManagement.getIndex(equalSplitTab[0]);
        											if (index != null) {
        												syncMap.put(index.getIndexName(), equalSplitTab[1]);
        											}
        										}
        										
        									}
       									}
       								}
       							}
       								
       						}
    	   				
       						// Every non-null index adds one map to records, in the order returned;
       						// an index with an empty name adds an empty map.
       						for (IndexTable index : indexes) {
       							if (index == null) {
       								continue;
       							}       							
       							Map<String,String> indexInfo = new HashMap<String,String>();
       							String sIndexName = index.getIndexName();
       							String sIndexType = index.getIndexType();
       							if(!Tools.isNullOrEmpty(sIndexName)) {
       								indexInfo.put("indexName", sIndexName);
       								indexInfo.put("indexType", sIndexType);
       								String startValue = ""; 
       								// syncMap is set only after a matching action was found, and
       								// activityContextMap is set in the same step, so the lookup
       								// below has its map.
       								if (syncMap!= null && syncMap.size()>0) {
       									String sVariableId = syncMap.get(sIndexName);
       									if (sVariableId != null) {
       										// The variable is sent in its toString form; a missing
       										// or null variable leaves the value empty.
       										Object oObj = activityContextMap.get(sVariableId);
       										if (oObj != null) {
       											startValue = oObj.toString();
       										}
       									}
       								}
       								if (Tools.isNullOrEmpty(startValue)) {
       									indexInfo.put("indexValue", "");
       								}
       								else {
       									indexInfo.put("indexValue", startValue);
       								}
       								
       								if (sIndexType.equalsIgnoreCase("list")) {
       									//get possible values
       									String listIndexValues = index.getIndexValues();
       									indexInfo.put("indexListValues", listIndexValues);
       									//unset the value if it doesn't belong to the list
       									if (!Tools.isNullOrEmpty(startValue)) {
       										// List values are split on commas with no trimming and
       										// compared exactly. Example: with values A,B,C a start
       										// value of D clears indexValue, while B is kept.
       										List<String> valuesList = Arrays.asList(listIndexValues.split(","));
       										if (!valuesList.contains(startValue)) {
       											indexInfo.put("indexValue", "");
       										}
       									}
       								}
       								
       							}
       							records.add(indexInfo);
       						}    						
        				}	        			
        			}	        			
        		}	        		
        	}
			// Commits only when a transaction was opened; bSuccess is also set when the class or
			// its indexes were not found.
			if (st != null) { 
				st.commit(); 
			}
			bSuccess = true;
       }
        catch (Throwable t) {
    		// The reset is needed because the class id may already have been stored in
    		// answerMessage before the failure.
    		answerMessage = "-1";
    		log.error(t.getMessage(), t);
    		// Each cleanup step has its own try, so one failing step does not stop the next.
    		try {
    			if (st != null) {
    				Shark.getInstance().emptyCaches(st); 
    			}
    		} catch(Exception e) {
    			log.error(e.getMessage(), e); 
    		}
    		try {
    			if (st != null) {
    				st.rollback();
    			}
    		} catch(Exception e) {
    			log.error(e.getMessage(), e); 
    		}
       	}
        
        finally {

        	try {
        		if (st != null) {
        			// Unlock and release run after commit or rollback, each in its own try, so an
        			// opened transaction is freed on both paths.
        			Shark.getInstance().unlockProcesses(st); 
        		}
        	} catch(Exception e) {
        		log.error(e.getMessage(), e); 
        	}
        	try {
        		if (st != null) {
        			st.release(); 
        		}
        	} catch(Exception e) {
        		log.error(e.getMessage(), e); 
        	}

			try {	        
        		//wrap the result data up into a Json store    
    			jsonStore = new JsonStore();
    			// The reply is written from finally, so the client gets success, message and the
    			// records built so far on both the success and the failure path.
    			jsonStore.setSuccess(bSuccess);
    	    	jsonStore.setMessage(answerMessage);
    	    	jsonStore.setRecords(records);
    			
    			//create a Json String from the data to give back
    			gsonCustomUtils = new GsonCustomUtils();
    			String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
    			// Set response content type
    			response.setContentType("application/json;charset=UTF-8");
    			// Get the printwriter object from response to write the required json object to the output stream      
    			printWriter = response.getWriter();
    			//Answer
    			printWriter.print(sJsonData);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			if(printWriter != null) {
				printWriter.close();
			}
    	}
    }
}
