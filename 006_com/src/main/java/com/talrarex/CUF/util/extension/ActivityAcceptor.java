/*
 * Accepts workflow activities through the ActivityService, either one activity known by process
 * and activity id or activities found by ActivityFinder from search criteria. The by-name and
 * batch entry points build a criteria map, run af.find, resolve the accept button action name from
 * the first row found with checkAcceptButtonAction, and pass each row's ids to the public
 * acceptActivity. That method picks which assigned user to open and accept the activity as. The
 * private overload then builds the AcceptationDefinition and calls the service. The
 * acceptWithoutActions flag, set through its setter, is read only by acceptActivities.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.util.Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

@Deprecated
public class ActivityAcceptor {

	private Logger log = Logger.getLogger(ActivityAcceptor.class);
	
	/**
	 * Used only to reassign an activity to the default administrator before it is opened and
	 * accepted as that user.
	 */
	protected ActivityManager am = new ActivityManager();
	/**
	 * When true, acceptActivities skips checkAcceptButtonAction and passes the caller's action
	 * name on unchanged; it defaults to false.
	 */
	private boolean acceptWithoutActions = false;
	
	/**
	 * Runs criteria searches whose result rows carry the ids under the keys "processid" and
	 * "activityid".
	 */
	protected ActivityFinder af = new ActivityFinder();
	
	/**
	 * Builds an AcceptationDefinition from process id, activity id, user, action name and context
	 * map and hands it to ActivityService.acceptActivity; the callers have already opened the
	 * activity for that user.
	 */
	private void acceptActivity(String activityId, String processId, String userName, 
			String acceptButtonActionName, Map<String, Object> contextMap, boolean ignoreOwnership) throws Throwable {
		log.debug("Próba akceptacji zadania o parametrach:");
		log.debug("activityId: " + activityId);
		log.debug("processId: " + processId);
		log.debug("userName: " + userName);
		log.debug("acceptActionButtonName: " + acceptButtonActionName);
		
		ActivityService as = ServiceFactory.getActivityService();
		AcceptationDefinition def = new AcceptationDefinition(processId, activityId, userName, acceptButtonActionName, contextMap);
		as.acceptActivity(def);
	}
	
	/**
	 * Chooses the user from the activity's assignments. An open activity is accepted as its first
	 * assignee, whatever userName is. A closed one with a single assignee is opened and accepted
	 * as that user. With several assignees, userName is used if assigned, the default
	 * administrator if userName is blank, and otherwise the call fails. Any Exception, including
	 * the IllegalArgumentException for an unknown activity, is caught and logged at error level,
	 * so the caller sees a normal return.
	 */
	public void acceptActivity(String activityId, String processId, 
			String acceptButtonActionName, String userName, String password, Map<String, Object> contextMap) throws Throwable 
	{
		log.debug("activityId: " + activityId);
		log.debug("processId: " + processId);
		log.debug("userName: " + userName);
		log.debug("acceptActionButtonName: " + acceptButtonActionName);
		try {
			ActivityService as = ServiceFactory.getActivityService();
			Activity act = as.getActivity(processId, activityId);
			if(act == null) throw new IllegalArgumentException("Zadanie o podanym activityId nie istnieje");
			
			List<String> users = as.getAssignments(processId, activityId);
			
			// With no assignees there is no user to open or accept as, so the call stops here.
			if(users.isEmpty()) {
				throw new Exception("Do zadania nie jest przypisany żaden użytkownik");
			}
			
			// An activity that is already open needs no openActivity call, so it is accepted
			// straight away.
			if(act.isOpen()) {
				//zadanie uruchomione
				log.debug("zadanie jest uruchomione");
				
				//ignorowanie podanego loginu
				userName = users.get(0);
				
				log.debug("Akceptuje zadanie na użytkowniku: " + userName);
				acceptActivity(activityId, processId, userName, acceptButtonActionName, contextMap, true);
				
				return;
			}else {
				//zadanie nie uruchomione
				log.debug("zadanie nie jest uruchomione");
				
				// A single assignee is chosen no matter which userName was passed.
				if(users.size() == 1) {
					String user = users.get(0);
					log.debug("do zadania jest przypisany 1 uzytkownik");
					log.debug("otwieram zadanie na uzytkowniku: " + user);
					
					as.openActivity(user, processId, activityId);
					log.debug("Akceptuje zadanie na użytkowniku: " + user);
					acceptActivity(activityId, processId, user, acceptButtonActionName, contextMap, true);
					
					return;
				}else {
					log.debug("zadanie jest przypisane do wielu uzytkownikow: " + users.size());
					// With several assignees, the given login is honoured only if it is one of
					// them.
					if(users.contains(userName)) {
						log.debug("podany uzytkownik jest przypisany");
						log.debug("otwieram zadanie na uzytkowniku: " + userName);
						as.openActivity(userName, processId, activityId);
						log.debug("Akceptuje zadanie na użytkowniku: " + userName);
						acceptActivity(activityId, processId, userName, acceptButtonActionName, contextMap, true);
						
						return;
					}else {
						if(StringUtils.isBlank(userName)) {
							log.debug("nie podano loginu");
							
							// The administrator login comes from the Shark properties with every
							// double-quote character removed, so a value stored as "\"name\""
							// yields name.
							userName = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
							
							log.debug("Rozpoczynam akcpetajce na uzytkwoniku: " + userName);
							
							log.debug("przepisuje zadanie na: " + userName);
							// Reassignment comes before openActivity because this branch is
							// reached without a matching assignee to open the activity as.
							am.changeUser(processId, activityId, userName);
							
							log.debug("otwieram zadanie na uzytkowniku: " + userName);
							as.openActivity(userName, processId, activityId);
							
							log.debug("Akceptuje zadanie na użytkowniku: " + userName);
							acceptActivity(activityId, processId, userName, acceptButtonActionName, contextMap, true);
							
							return;
						}else {
							log.debug("podany uzytkownik nie jest przypsiany do zadania");
							log.debug("zadnie zostanie zignorowane");
							// Thrown here only to be caught by the catch below and logged.
							throw new Exception("Podany uzytkownik nie jest przypsiany do zadania");
						}
					}
				}
			}
			
		} catch (Exception e) {
			log.error(e,e);
		}
	}
	
	/**
	 * Finds activities by process and activity name plus optional filters and accepts only the
	 * first row returned. A negative xpdlVersion means no version filter, and null dates or empty
	 * resource fields leave those criteria out.
	 */
	public void acceptActivityByName(String processName, String activityName,
			String acceptButtonActionName, String resourceType, String resourceName,
			String userName, String password, Map<String, Object> contextMap,
			Date startDateFrom, Date startDateTo, int xpdlVersion) throws Throwable {
		
		if(Tools.isNullOrEmpty(processName)) throw new IllegalArgumentException("Parametr processName nie może być pusty");
		if(Tools.isNullOrEmpty(activityName)) throw new IllegalArgumentException("Parametr activityName nie może być pusty");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("activityName", activityName);
		params.put("processName", processName);
		
		if(!Tools.isNullOrEmpty(resourceType)) params.put("resourceType", resourceType);
		if(!Tools.isNullOrEmpty(resourceName)) params.put("resourceName", resourceName);
		if(xpdlVersion >= 0) params.put("version", String.valueOf(xpdlVersion));
		if(startDateFrom!=null) params.put("startDateFrom", startDateFrom);
		if(startDateTo != null) params.put("startDateTo", startDateTo);
		
		List<Map<String, Object>> activities = af.find(params);
		if(activities.isEmpty()) throw new Exception("Nie znaleziono zadań o podanych kryteriach");

		// The action name is resolved from the buttons of the same first row whose ids are read
		// below.
		acceptButtonActionName = checkAcceptButtonAction(acceptButtonActionName, activities.get(0).get("processid").toString(), activities.get(0).get("activityid").toString());
		
		String activityId = (String) activities.get(0).get("activityid");
		String processId = (String) activities.get(0).get("processid");
		
		log.debug("actId: " + activityId);
		log.debug("procId: " + processId);

		acceptActivity(activityId, processId, acceptButtonActionName, userName, password, contextMap);
	}
	
	/**
	 * Accepts every activity that matches the definition ids and filters, one at a time, through
	 * the public acceptActivity. That method logs its own failures, so one failing activity does
	 * not stop the loop.
	 */
	public void acceptActivities(String processDefId, String activityDefId,
			String acceptButtonActionName, String resourceType, String resourceName,
			String userName, String password, Map<String, Object> contextMap,
			Date startDateFrom, Date startDateTo, int xpdlVersion) throws Throwable {
		
		if(Tools.isNullOrEmpty(processDefId)) throw new IllegalArgumentException("Parametr processDefId nie może być pusty");
		if(Tools.isNullOrEmpty(activityDefId)) throw new IllegalArgumentException("Parametr activityDefId nie może być pusty");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("processDefId", processDefId);
		params.put("activityDefId", activityDefId);
		
		if(!Tools.isNullOrEmpty(resourceType)) params.put("resourceType", resourceType);
		if(!Tools.isNullOrEmpty(resourceName)) params.put("resourceName", resourceName);
		if(xpdlVersion >= 0) params.put("version", String.valueOf(xpdlVersion));
		if(startDateFrom!=null) params.put("startDateFrom", startDateFrom);
		if(startDateTo != null) params.put("startDateTo", startDateTo);
		
		List<Map<String, Object>> activities = af.find(params);
		if(activities.isEmpty()) throw new Exception("Nie znaleziono zadań o podanych kryteriach");
		
		// Buttons are checked on the first match only, and the resolved name is reused for every
		// activity in the loop.
		if(!acceptWithoutActions) {
			acceptButtonActionName = checkAcceptButtonAction(acceptButtonActionName, activities.get(0).get("processid").toString(), activities.get(0).get("activityid").toString());
		}
		
		for(Map<String, Object> act : activities) 
		{
			String activityId = (String) act.get("activityid");
			String processId = (String) act.get("processid");
			acceptActivity(activityId, processId, acceptButtonActionName, userName, password, contextMap);
		}
	}
	
	/**
	 * Resolves the action from the activity's buttons. One button replaces the caller's name with
	 * its actionName. No buttons give "". More than one button with a null or empty name throws.
	 * More than one with a name logs a warning and returns the name unchanged.
	 */
	private String checkAcceptButtonAction(String acceptButtonActionName, String processId, String activityId) {
		List<Map<String, Object>> buttons = ActivityManager.getButtonsFromActivity(processId, activityId);
		int buttonsCount = buttons.size();
		if(buttonsCount > 1 && 
				(acceptButtonActionName==null || 
				acceptButtonActionName.isEmpty())) throw new IllegalArgumentException("W zadaniu zdefiniowano więcej niż 1 przycisk. Nazwa akcji jest wymagana.");
		
		if(buttonsCount == 1) {
			acceptButtonActionName = (String) buttons.get(0).get("actionName");
		}else if(buttonsCount == 0) {
			acceptButtonActionName = "";
		} else {
			log.warn("Nie obsłużona akcja");
		}
		
		return acceptButtonActionName;
	}

	public boolean isAcceptWithoutActions() {
		return acceptWithoutActions;
	}

	public void setAcceptWithoutActions(boolean acceptWithoutActions) {
		this.acceptWithoutActions = acceptWithoutActions;
	}
}
