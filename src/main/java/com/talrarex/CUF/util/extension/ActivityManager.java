/*
 * Reads and changes workflow activity data for a Shark engine, partly through native SQL on the
 * engine's tables (activities, assignmentstable, processes, processdefinitions) via Hibernate, and
 * partly through the Shark client API. Accepting a task goes through acceptActivity: the
 * five-argument form finds the process id, resolves the button action from the activity's
 * ACTION_ACCEPT_BUTTON attributes, then merges the context and hands off to WfActivityManager.
 * acceptActivitiesFromProcess runs the same accept for the matching activities of every process
 * that getProcessIds returns for a definition. Each SQL method takes the current Hibernate session
 * and runs in its own transaction. On failure it rolls back and rethrows, and it closes the
 * session in finally, so no two methods share a transaction. No instance state is held; the static
 * logger is the only shared member.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.util.SharkFunctions;

import java.math.BigDecimal;
import java.math.BigInteger;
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
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.type.StandardBasicTypes;

public class ActivityManager {
	
    private static Logger log = Logger.getLogger(ActivityManager.class);
    
    /**
     * Merges contextMap over the activity's current context, so caller entries replace existing
     * ones with the same key. The result is written back before WfActivityManager accepts, so the
     * accept sees the merged values. With a null contextMap the stored context is written back
     * unchanged. ignoreOwnership is set on the manager before acceptActivity is called on it.
     */
    public void acceptActivity(String activityId, String processId, String userName, String acceptButtonActionName, Map<String, Object> contextMap, boolean ignoreOwnership) throws Throwable
    {
    	Map<String, Object> ctx = SharkFunctions.getActivityContext(processId, activityId);
    	if (contextMap != null) {
    		ctx.putAll(contextMap);
    	}
		SharkFunctions.setActivityContext(processId, activityId, ctx);
    	WfActivityManager wfActivityManager = new WfActivityManager(activityId, processId, userName, acceptButtonActionName);
    	wfActivityManager.setIgnoreOwnership(ignoreOwnership);
		wfActivityManager.acceptActivity();
    }
    
	/**
	 * Variant that needs only the activity id. The process id is read from the activities table,
	 * and an unknown id (null or empty process id) ends in IllegalArgumentException before
	 * anything is written.
	 */
	public void acceptActivity(String activityId, String userName, String acceptButtonActionName, Map<String, Object> contextMap, boolean ignoreOwnership) throws Throwable
	{
		String processId = getProcessIdByActivityId(activityId);
		if(processId!=null && !processId.isEmpty())
		{
	        // The caller's action name may be replaced here: with exactly one button that button's
	        // actionName wins, and with no buttons it becomes the empty string.
	        acceptButtonActionName = checkAcceptButtonAction ( acceptButtonActionName, processId, activityId );
	        // The two lookups below each run their own query and transaction, and their results
	        // are not kept. A database failure in either still stops the accept before the context
	        // is touched.
	        getAssigments(processId, activityId);
			getActivityState(activityId);
	        acceptActivity(activityId, processId, userName, acceptButtonActionName, contextMap, ignoreOwnership);
		}else
		{
			throw new IllegalArgumentException("Zadanie o podanym activityId nie istnieje");
		}
	}
	
	/**
	 * Returns the activity's state column as a long, or -1 when no row matches the id. The column
	 * is read as BIG_DECIMAL, so longValue drops any fraction.
	 */
	public long getActivityState(String activityId) throws Exception
	{
        Session hs = null;
        Transaction tx = null;
        try 
        {
            hs = HibernateUtil.getSessionFactory().getCurrentSession();
            tx = hs.beginTransaction();

            SQLQuery sql = hs.createSQLQuery("select state from activities where id=:actId ");
            sql.addScalar("state", StandardBasicTypes.BIG_DECIMAL);
            sql.setString("actId", activityId);
            BigDecimal state = (BigDecimal) sql.uniqueResult();
            tx.commit();
            if(state==null)
            	return -1;
            else
            	return state.longValue();
            
        } 
        catch (Exception e) 
        {
            if (tx != null && tx.isActive())
                tx.rollback();
            log.error(e,e);
            throw e;
        } 
        finally 
        {
            if (hs != null && hs.isOpen())
                hs.close();
       
        }

	}
	
	/**
	 * Lists the resourceid of every assignment row for the activity in the given process. An
	 * activity with no assignments yields an empty list, not null.
	 */
	public List<String> getAssigments(String processId, String activityId) throws Exception
	{
        Session hs = null;
        Transaction tx = null;
        List<String> users = new ArrayList<String>();
        try 
        {
            hs = HibernateUtil.getSessionFactory().getCurrentSession();
            tx = hs.beginTransaction();

            String query = "select resourceid from assignmentstable where ";
            query += "activityid=:activityId and ";
            query += "activityprocessid=:processId  ";
            SQLQuery sql = hs.createSQLQuery(query);
            sql.addScalar("resourceid", StandardBasicTypes.STRING);
            sql.setString("activityId", activityId);
            sql.setString("processId", processId);
            users = sql.list();
            tx.commit();
            return users;
        } 
        catch (Exception e) 
        {
            if (tx != null && tx.isActive())
                tx.rollback();
            log.error(e,e);
            throw e;
        } 
        finally 
        {
            if (hs != null && hs.isOpen())
                hs.close();
       
        }
	}
	
	/**
	 * Chooses the action name from the number of ACTION_ACCEPT_BUTTON buttons. Example: with one
	 * button whose actionName is "approve" and input "reject", "approve" is returned. With three
	 * buttons and input "reject", only a warning is logged and "reject" is returned unchanged.
	 * With three buttons and a null or empty input, IllegalArgumentException is thrown.
	 */
	private String checkAcceptButtonAction ( String acceptButtonActionName, String processId, String activityId )
	{
        // getButtonsFromActivity returns null on a BaseException, which is reported here as an
        // IllegalStateException.
        List<Map<String, Object>> buttons = ActivityManager.getButtonsFromActivity(processId, activityId);
        if (buttons == null)
        	throw new IllegalStateException("Nie można odczytać przycisków zadania activityId=" + activityId);
        int buttonsCount = buttons.size();
        if(buttonsCount>1 && (acceptButtonActionName==null || acceptButtonActionName.isEmpty()))   
        {
        	throw new IllegalArgumentException("W zadaniu zdefiniowano więcej niż 1 przycisk. Nazwa akcji jest wymagana.");
        }
        else if (buttonsCount==1)
        {
        	acceptButtonActionName = (String)buttons.get(0).get("actionName");
        }
        else if (buttonsCount==0)
        {
        	acceptButtonActionName = "";
        }
        else
        {
        	log.warn("Nie obsłużona akcja");
        }
        
        return acceptButtonActionName;
	}
	
	/**
	 * Returns one map per activity row of the process whose state is below 1000006. Each map is
	 * keyed by the column aliases in the select, with the types set by addScalar: process and
	 * state as BigDecimal, activated and accepted as Integer, the rest as String.
	 */
	public List<Map<String, Object>> getOpenActivities(String processId) throws Exception
	{
        Session hs = null;
        Transaction tx = null;
        try 
        {
            hs = HibernateUtil.getSessionFactory().getCurrentSession();
            tx = hs.beginTransaction();

            SQLQuery sql = hs.createSQLQuery("select activitydefinitionid,process,processid,resourceid,state,performer,activated,accepted from activities where processid=:processId and state<1000006 ");
            sql.addScalar("activitydefinitionid", StandardBasicTypes.STRING);
            sql.addScalar("process", StandardBasicTypes.BIG_DECIMAL);
            sql.addScalar("processid", StandardBasicTypes.STRING);
            sql.addScalar("resourceid", StandardBasicTypes.STRING);
            sql.addScalar("state", StandardBasicTypes.BIG_DECIMAL);
            sql.addScalar("performer", StandardBasicTypes.STRING);
            sql.addScalar("activated", StandardBasicTypes.INTEGER);
            sql.addScalar("accepted", StandardBasicTypes.INTEGER);
            sql.setString("processId", processId);
            
            sql.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> list = sql.list();
            tx.commit();
            return list;
            
        } 
        catch (Exception e) 
        {
            if (tx != null && tx.isActive())
                tx.rollback();
            log.error(e,e);
            throw e;
        } 
        finally 
        {
            if (hs != null && hs.isOpen())
                hs.close();
       
        }
	}
	
	/**
	 * Returns the id of the row with the highest activated value among the process's activities
	 * whose state is below 1000006, or null when there is none. All matching rows are fetched, and
	 * only the first map's id entry is used.
	 */
	public String getLastOpenActivity(String processId) throws Exception
	{
        Session hs = null;
        Transaction tx = null;
        try 
        {
            hs = HibernateUtil.getSessionFactory().getCurrentSession();
            tx = hs.beginTransaction();

            SQLQuery sql = hs.createSQLQuery("select id from activities where processid=:processId and state<1000006 order by activated desc ");
            sql.addScalar("id", StandardBasicTypes.STRING);
            sql.setParameter("processId", processId);
            
            sql.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
            List<Map<String, Object>> list = sql.list();
            tx.commit();
            if(list.isEmpty())
            	return null;
            else
            	return (String)list.get(0).get("id");
            
        } 
        catch (Exception e) 
        {
            if (tx != null && tx.isActive())
                tx.rollback();
            log.error(e,e);
            throw e;
        } 
        finally 
        {
            if (hs != null && hs.isOpen())
                hs.close();
       
        }
	}
	
	/**
	 * Collects the keys of activities in the process that are in one of three states, whose
	 * definition id equals activityDefId ignoring case, and to which userId has an assignment row.
	 * Each state has its own iterator, counted first with how_many and then walked exactly that
	 * many times. An id found twice is added once, so the list has no duplicates.
	 */
	public List<String> getOpenActivityIdsFromProcess( String processId, String userId, String activityDefId) throws Exception
	{
        List<String> ids = new ArrayList<String>();
        SharkTransaction st = null;
        try 
        {
        	st = Shark.getInstance().createTransaction();
            // The Shark user comes from the SchedulerToolAgent.sharkUsername property with every
            // double quote stripped. The connection is made inside transaction st with a null
            // password.
            String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
            ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(st, username, null, "KlientTestowy", null);
            WfProcess wfProcess = ea.getProcess(st, processId);
            
           
        	WfActivityIterator wai1 = wfProcess.get_activities_in_state(st, "open.running");
            int actCount1 = wai1.how_many(st);
            log.info("act_OPEN_RUNNING_COUNT: "+actCount1);
            
        	WfActivityIterator wai2 = wfProcess.get_activities_in_state(st, "open.not_running.not_started");
            int actCount2 = wai2.how_many(st);
            log.info("act_OPEN_NOT_RUNNING_COUNT: "+actCount2);
            
        	WfActivityIterator wai3 = wfProcess.get_activities_in_state(st, "open.not_running.suspended");
            int actCount3 = wai3.how_many(st);
            log.info("act_OPEN_SUSPENDED_COUNT: "+actCount3);

            for(int i = 0; i < actCount1; i++)
            {
            	WfActivity a = wai1.get_next_object(st);
            	
            	//sprawdzenie czy id definicji zadania pasuje
            	String actId = a.key(st);
            	// The assignment check that follows runs through Hibernate in its own transaction,
            	// separate from st.
            	String actDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(st, processId, actId);
            	log.info("actDefId: "+actDefId);
            	if(actDefId.equalsIgnoreCase(activityDefId))
            		//sprawdz czy uzytkonik ma przpisane do zadania
            		if(isUserAssignendToActivity(userId, processId, actId))
            		{
		            	if( !ids.contains(actId))
		                	ids.add(actId);
            		}
            }

            
            for(int i = 0; i < actCount2; i++)
            {
            	WfActivity a = wai2.get_next_object(st);
            	//sprawdzenie czy id definicji zadania pasuje
            	String actId = a.key(st);
            	String actDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(st, processId, actId);
            	log.info("actDefId: "+actDefId);
            	if(actDefId.equalsIgnoreCase(activityDefId))
            		//sprawdz czy uzytkonik ma przpisane do zadania
            		if(isUserAssignendToActivity(userId, processId, actId))
            		{
                    	if( !ids.contains(actId))
                    		ids.add(a.key(st));
                    }
            }

            for(int i = 0; i < actCount3; i++)
            {
            	WfActivity a = wai3.get_next_object(st);
            	//sprawdzenie czy id definicji zadania pasuje
            	String actId = a.key(st);
            	String actDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(st, processId, actId);
            	log.info("actDefId: "+actDefId);
            	if(actDefId.equalsIgnoreCase(activityDefId))
            		//sprawdz czy uzytkonik ma przpisane do zadania
            		if(isUserAssignendToActivity(userId, processId, actId))
            		{
                    	if( !ids.contains(actId))
                    		ids.add(a.key(st));
                    }
            	
            }
            
            // Disconnect and commit happen only when all three loops finish. On an exception the
            // finally block still unlocks the processes held by st and releases it.
            ea.disconnect(st);
            st.commit();
            return ids;
        } 
        catch (Exception e) 
        {
            throw e;
        } 
        finally 
        {
            if (st != null) {
                Shark.getInstance().unlockProcesses(st);
                st.release();
            }
        }
	}
	
	/**
	 * Returns true when at least one assignmentstable row links userId to the activity in that
	 * process. The count(*) result is cast to BigInteger, so the native query must return that
	 * type here for the cast to succeed.
	 */
	public boolean isUserAssignendToActivity(String userId, String processId, String activityId) throws Exception
	{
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
            BigInteger count = (BigInteger)sql.uniqueResult();
            tx.commit();
            
            if(count.intValue()!=0)
            	return true;
            else
            	return false;
        } 
        catch (Exception e) 
        {
            if (tx != null && tx.isActive())
                tx.rollback();
            log.error(e,e);
            throw e;
        } 
        finally 
        {
            if (hs != null && hs.isOpen())
                hs.close();
       
        }
	}
	
	/**
	 * Returns the distinct ids of processes with state below 1000006 whose definition row has the
	 * given processdefinitionid. The join column on processdefinitions comes from NativeDatabase
	 * and is pasted into the SQL text, while the definition id itself is bound as a parameter.
	 */
	public List<String> getProcessIds(String processDefId) throws Exception
	{
        List<String> ids = new ArrayList<String>();
        Session hs = null;
        Transaction tx = null;
        try 
        {
        	String idName = NativeDatabase.getSharkObjectIdColumnName();
        	
            hs = HibernateUtil.getSessionFactory().getCurrentSession();
            tx = hs.beginTransaction();

            String query = "select distinct p.id from processdefinitions pd ";
            query += "join processes p on p.processdefinition=pd."+idName+" ";
            query += "where pd.processdefinitionid=:processDefId and p.state<1000006 ";
            SQLQuery sql = hs.createSQLQuery(query);
            sql.addScalar("id", StandardBasicTypes.STRING);
            sql.setString("processDefId", processDefId);
            ids = sql.list();
            tx.commit();
            return ids;
        } 
        catch (Exception e) 
        {
            if (tx != null && tx.isActive())
                tx.rollback();
            log.error(e,e);
            throw e;
        } 
        finally 
        {
            if (hs != null && hs.isOpen())
                hs.close();
       
        }
	}
	
	/**
	 * Accepts, for userId, every activity that getOpenActivityIdsFromProcess finds in each process
	 * returned by getProcessIds, with no extra context and ignoreOwnership true. The accepts are
	 * not grouped in one transaction. The first failure is logged and rethrown, which stops the
	 * rest, and activities already accepted stay accepted.
	 */
	public void acceptActivitiesFromProcess(String userId, String processDefId, String activityDefId, String actionName) throws Throwable
	{
		try
		{
	        List<String> processIds = getProcessIds(processDefId);
	        
	        for(String procId:processIds)
	        {
	        	log.info("procId: "+procId);
	        	List<String> actIds = getOpenActivityIdsFromProcess(procId, userId, activityDefId);
	        	for(String actId: actIds)
	        	{
	        		log.info("Akceptuje dla actId: "+actId);
	        		acceptActivity(actId, procId, userId, actionName, null, true);
	        	}
	
	        }
		}
		catch(Throwable e)
		{
			log.error(e,e);
			throw e;
		}

	}
	
	/**
	 * Looks up the process id of the activity and uses only the first row of the result. Returns
	 * null when no row matches, and logs a warning when the id is null or empty.
	 */
	public  String getProcessIdByActivityId(String activityId) throws Exception
	{
		log.info("getProcessId**************************************");
		log.info("actId:"+activityId);
        Session hs = null;
        Transaction tx = null;
        String processId = null;
        try 
        {
            log.info("przed pobraniem sessji");
        	hs = HibernateUtil.getSessionFactory().getCurrentSession();
        	log.info("pobralem sesje");
            tx = hs.beginTransaction();
            log.info("utworzylem transakcje");
            SQLQuery sql = hs.createSQLQuery("select processid from activities where id=:actId ");
            sql.addScalar("processid", StandardBasicTypes.STRING);
            sql.setString("actId", activityId);
            log.info("ustawilem parametry zapytania");
            List o = sql.list();
            log.info("pobralem obiekt: "+o);
            if(!o.isEmpty())
            {
            	processId = (String)o.get(0);
            }
            log.info("procId: "+processId);
            tx.commit();
            log.info("tx zakonczona");
            if(processId==null || processId.isEmpty())
            	log.warn("There is no activity with activityId="+activityId);
            
            return processId;
        } 
        catch (Exception e) 
        {
            if (tx != null && tx.isActive())
            {
                log.info("transakcja jest aktywna");
                tx.rollback();
            }
            log.error(e,e);
            throw e;
        } 
        finally 
        {
            if (hs != null && hs.isOpen())
                hs.close();
       
        }
	}

    /**
     * Builds one button map for each extended attribute named ACTION_ACCEPT_BUTTON, matched in any
     * case. The attribute value is a block of key=value lines. Known keys are matched ignoring
     * case, and other keys are dropped unless they start with action or condition. Returns an
     * empty list when the activity has no such attribute, and null when Shark throws
     * BaseException, so callers must check for both.
     */
    public static List<Map<String, Object>> getButtonsFromActivity(String processId, String activityId) {
    	
        List<Map<String, Object>> alAdditionalButtons = new ArrayList<Map<String, Object>>();
        
        try {
			String[][] ValName = Shark.getInstance().getAdminInterface().getAdminMisc().getActivitiesExtendedAttributeNameValuePairs(processId, activityId);
			for (int i = 0; i < ValName.length; i++) {
				//ACTION_ACCEPT_BUTTON       - buttonName=??     actionName=??
				if (ValName[i][0].compareToIgnoreCase("ACTION_ACCEPT_BUTTON")==0) {
					String sDefinition = ValName[i][1];
					log.info("ACTION_ACCEPT_BUTTON:"+sDefinition);
					//zparsować
					String[] sLines = sDefinition.split("\n");
					String sButtonName = "";
					String sActionName = "";
					String jsAction = "";
					String checkForm = "";
					String confirmButton = "";
					String saveButton = "";
					String destination = "";
					Map<String, String[]> actions = new HashMap<String, String[]>();
					for (int p = 0; p < sLines.length; p++) {
						// Each line is split on its first "=" only, so a value may hold "=". A
						// line without "=" gets an empty value.
						String[] sLine = (sLines[p].contains("=") ? sLines[p] : sLines[p] + "=").split("=", 2);
						if (sLine[0].compareToIgnoreCase("actionName")==0)
							sActionName = sLine[1];
						else if(sLine[0].compareToIgnoreCase("buttonName")==0)
							sButtonName = sLine[1];
						else if(sLine[0].compareToIgnoreCase("jsAction")==0)
							jsAction = sLine[1];
						else if(sLine[0].compareToIgnoreCase("checkForm")==0)
							checkForm = sLine[1];
						else if(sLine[0].compareToIgnoreCase("confirmButton")==0)
							confirmButton = sLine[1];
						else if(sLine[0].compareToIgnoreCase("saveButton")==0)
							saveButton = sLine[1];
						else if(sLine[0].compareToIgnoreCase("destination")==0)
							destination = sLine[1];
						//jesli zawiera akcje
						else if(sLine[0].startsWith("action")){
							// Keys that start with action are stored as [key, ""]. This check is
							// case-sensitive and runs only after the actionName check. The value
							// after = is not kept; the empty slot is filled by a condition line
							// that directly follows.
							String[] s = {sLine[0], ""};
							actions.put(sLine[0], s);
						}
						else if(sLine[0].startsWith("condition")){
							// A condition line attaches its value to the key named on the line
							// just before it, and only if that key was stored as an action.
							// Example: the lines action1=go and condition1=x>0 give actions
							// {action1: [action1, x>0]}. A condition that is first in the block,
							// or that follows a non-action line, is ignored.
							if(p > 0){
								String s = sLines[p-1].split("=")[0];
								if(actions.containsKey(s)){
									actions.get(s)[1] = sLine[1];
								}
							}
						}
					}
						
					// Keys absent from the block keep the empty string, so every button map holds
					// all eight entries.
					Map<String, Object> button = new HashMap<String, Object>();
					button.put("actionName", sActionName);
					button.put("checkForm", checkForm);
					button.put("jsAction", jsAction);
					button.put("buttonName", sButtonName);
					button.put("confirmButton", confirmButton);
					button.put("saveButton", saveButton);
					button.put("destination", destination);
					button.put("actions", actions);
					alAdditionalButtons.add(button);
				}
			}	       
		} catch (BaseException e) {
			log.info(e.getMessage());
			return null;
		}
		return alAdditionalButtons;
    }
	
	/**
	 * Opens a task for a user through the Shark client API, connecting with the user's own
	 * credentials. The user must hold the assignment and be a member of its work items, and the
	 * activity must not be suspended; otherwise an Exception with a message is thrown. If the
	 * assignment is not yet accepted, the activity is moved to open.running when needed and the
	 * accepted time is saved. The final state string is converted by ActivityState.fromString.
	 */
	public long openActivity( String userName, String password, String processId, String activityId ) throws Exception
	{
	    log.trace("***********************openActivity( userName="+userName+", processId="+processId+", "+activityId+")*******************");
	    // sharkTransaction is never assigned here, so the calls that take it run with null, and
	    // the clear step in finally is skipped; the connection is closed without a transaction.
	    SharkTransaction sharkTransaction= null;
	    ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
	    // This flag is set only after connect succeeds, so the finally block disconnects only a
	    // connection that was actually made.
	    boolean connected = false;
	    try
	    {
			ea.connect(userName, password, "KlientTestowy", null);
			connected = true;
			WfResource userResource = ea.getResource(userName);
			WfAssignment currentAssignment = null;
			currentAssignment = SharkFunctions.GetWfAssignment(ea, processId, activityId, userName);
	
			if ((currentAssignment == null) || (!userResource.is_member_of_work_items(currentAssignment)))
			{
	    		String sMsg = "Użytkownik: " + userName + " nie może wykonać tego zadania";
	    		log.info(sMsg);
				throw new Exception (sMsg);
			}
	        else
	        {
                String sActivityState = currentAssignment.activity().state();
    
                if (sActivityState.compareTo("open.not_running.suspended") == 0)
                {
            		String sMsg = "Użytkownik: " + userName + " nie może wykonać tego zadania gdyz jest ono zawieszone";
                    log.warn(sMsg);
    				throw new Exception (sMsg);
                }
                else
                {
                	String activityState = "";
        			WfActivity currentActivity = null;
                	try
                	{
                		currentActivity = currentAssignment.activity();
                	}
                	catch(Exception e)
                	{
                    	log.info("zadanie zostało już wykonane");
                        throw e;
                	}
    
                    if(!currentAssignment.get_accepted_status() )
                    {
	                	//zmiana stanu activity na open.running
	                	activityState = currentActivity.state();
	                    log.info("Current state:" + activityState);
	                    if (activityState.compareToIgnoreCase("open.running") != 0)
	                    {
	                    	log.info("zmieniam stan na OPEN.");
	                    	// Up to five attempts are made, and each failure is logged before the
	                    	// loop tries again. If all five fail, no exception leaves the loop,
	                    	// and the state read next is whatever state the activity then holds.
	                    	for (int attempt = 0; attempt < 5; attempt++) {
		        				try
		        				{
		        					currentActivity.change_state("open.running");
		        					break;
		        				}
		        				catch(Exception e)
		        				{
		        					log.error("Error - ProcessActivityAction", e);
		        				}
		        			}
	
		        			activityState = currentActivity.state();
		        			log.info("zmieniam stan na OPEN OK.");
	                    }
                        
	                    // Runs only on the not-yet-accepted path, so opening an already accepted
	                    // assignment does not overwrite the saved time.
	                    DBManagement.SaveAcceptedTime(activityId, true);
    
                    }
                    else
                    {
            			log.info("zadanie zostało już przetworzone");
                		activityState = currentActivity.state(sharkTransaction);
                    }
                	
				    //pobieranie stanu activity
				    return ActivityState.fromString(activityState);
                    
                }
	        }
	    }
	    catch(Exception e)
	    {
	    	// Each cleanup step is wrapped on its own, so a failure in one is only logged and the
	    	// original exception is still the one rethrown.
	    	try
	    	{
				Shark.getInstance().emptyCaches(sharkTransaction);
	    	}
	    	catch(Exception e2)
	    	{
	    		log.error(e2.getMessage(), e2);
	    	}
	    	
	    	try
	    	{
    			sharkTransaction.rollback();
	    	}
	    	catch(Exception e3)
	    	{
	    		log.error(e3.getMessage(), e3);
	    	}
	    	
			throw e;
	    }
	    finally
	    {
	        try
	        {
		        if ((sharkTransaction != null) && (ea != null)){
		        	ea.disconnect(sharkTransaction);
		        }
		        else if (connected){
		        	ea.disconnect();
		        }
	        }
	        catch(Exception e)
	        {
	        	throw e;
	        }
	        
	        try
	        {
		        if ((sharkTransaction != null))
		        {
		        	SharkFunctions.ClearSharkTransaction(sharkTransaction);
		        }
	        }
	        catch(Exception e)
	        {
	        	throw e;
	        }
	    }
	}

	/**
	 * Hands the activity to one user in one transaction. The first assignment row found keeps its
	 * objectid and gets resourceid set to userName, then every other assignment row of the
	 * activity is deleted. Example: rows objectid 10 (u1) and 11 (u2), with 10 returned first, end
	 * as a single row 10 holding userName. There is no order by, so the database decides which row
	 * comes first. With no rows, IllegalArgumentException is thrown and the transaction is rolled
	 * back.
	 */
	public void changeUser(String processId, String activityId, String userName ) throws Exception
	{
		log.info("ChangeUser");
	    Session hs = null;
	    Transaction tx = null;
	    try 
	    {
	    	hs = HibernateUtil.getSessionFactory().getCurrentSession();
	    	tx = hs.beginTransaction();
	    	
	    	String q1 = "select objectid from assignmentstable ";
	    	q1 += "where activityprocessid=:processId and ";
	    	q1 += "activityid=:activityId ";
	    	
	    	SQLQuery sql = hs.createSQLQuery(q1);
	    	sql.addScalar("objectid", StandardBasicTypes.BIG_DECIMAL);
	    	sql.setString("activityId", activityId);
	    	sql.setString("processId", processId);

	    	List list = sql.list();
	    	
	    	if(list.isEmpty())
	    	{
				throw new IllegalArgumentException("Zadanie o podanych parametrach nie istnieje");
	    	}else
	    	{
	    		BigDecimal objectId = (BigDecimal)list.get(0);
	    		
	    		String q2 = "update assignmentstable set resourceid=:userName where ";
	    		q2 += "activityid=:activityId and activityprocessid=:processId and ";
	    		q2 += "objectid=:objectId ";

	    		sql = hs.createSQLQuery(q2);
	    		sql.setString("userName", userName);
	    		sql.setString("activityId", activityId);
	    		sql.setString("processId", processId);
	    		
	    		// The objectid read as BigDecimal is bound as a long in both statements, so the
	    		// update and the delete compare against the same value.
	    		sql.setParameter("objectId", objectId.longValue());
	    		sql.executeUpdate();
	    		
	    		String q3 = "delete from assignmentstable where ";
	    		q3 += "activityid=:activityId and activityprocessid=:processId and ";
	    		q3 += "objectid!=:objectId ";
	    		
	    		sql = hs.createSQLQuery(q3);
	    		sql.setString("activityId", activityId);
	    		sql.setString("processId", processId);
	    		sql.setParameter("objectId", objectId.longValue());
	    		sql.executeUpdate();
	    		
	    	}
	    	
	    	tx.commit();
	    }
	    catch (Exception e) 
	    {
	        if (tx != null && tx.isActive())
                tx.rollback();
            log.error(e, e);
            throw e;
	    } 
        finally 
        {
            if (hs != null && hs.isOpen())
                hs.close();
        }
	}
	
	/**
	 * Searches the XPDL definition of the process for the first activity whose name equals name
	 * exactly (case-sensitive) and returns its id. Returns null when no activity matches.
	 */
	public String getActivityDefIdByName(String processDefId, String name)
	{
		new DBManagement();
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(processDefId);
        WorkflowProcesses wp = pack.getWorkflowProcesses();
        WorkflowProcess process = wp.getWorkflowProcess(processDefId);
        Activities acts = process.getActivities();
        int size = acts.size();
        for(int i=0;i<size;i++)
        {
        	Activity act = (Activity)acts.get(i);
        	if(act.getName().equals(name))
        	{
        		return act.getId();
        		
        	}
        }
        return null;
	}
}
