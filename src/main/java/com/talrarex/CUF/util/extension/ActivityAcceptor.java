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

/**
 * Klasa udostępnia metody do akceptowania zadań.
 * 
 * @deprecated
 */
@Deprecated(since = "4.2")
public class ActivityAcceptor {

	private Logger log=Logger.getLogger(ActivityAcceptor.class);
	
	/**
	 * Shared helper used to reassign the task to the administrator and to read the task's buttons.
	 */
	protected ActivityManager am=new ActivityManager();
	
	/**
	 * tryb wykonywania akcji wynikające z przycisków ustawionych na zadaniu<br>
	 * jeśli ustawiono na true to nazwa akcji nie jest sprawdzana z przyciskami ustawionymi na zadaniu<br>
	 * i zostanie użyta w takiej postaci, w jakiej ją podano<br>
	 * domyślna wartość false
	 */
	private boolean acceptWithoutActions=false;
	
	protected ActivityFinder af=new ActivityFinder();
	
	/**
	 * wywołanie właściwej metody zaakceptowania zadania
	 * 
	 * @param activityId
	 * @param processId
	 * @param userName
	 * 
	 * @param acceptButtonActionName
	 * @param contextMap
	 * @throws Throwable
	 */
	private void acceptActivity(String activityId,String processId,String userName,String acceptButtonActionName,
			Map<String,Object> contextMap,boolean ignoreOwnership) throws Throwable
	{
		log.info("Próba akceptacji zadania o parametrach:");
		log.info("activityId: "+activityId);
		log.info("processId: "+processId);
		log.info("userName: "+userName);
		log.info("acceptActionButtonName: "+acceptButtonActionName);
		
		ActivityService as=ServiceFactory.getActivityService();
			
		AcceptationDefinition def=new AcceptationDefinition(processId, activityId, userName, acceptButtonActionName, contextMap);
		as.acceptActivity(def);		
	}
	
	/**
	 * wykonuje akcje by zaakceptować zadanie<br>
	 * jeśli zadanie nie jest uruchomione, metoda samodzielnie otwiera je na przypisanym użytkowniku
	 * (lub przepisuje je na administratora, gdy nie podano użytkownika), niezależnie
	 * od uprawnień do zadania dla aktualnego użytkownika<br>
	 * Błędy są logowane i nie są rzucane dalej.
	 * 
	 * @param activityId
	 * @param processId
	 * @param acceptButtonActionName
	 * @param userName - używane, gdy zadanie jest przypisane do wielu użytkowników
	 * @param password - nieużywane
	 * @param contextMap - zawartość, którą chce się przekazać w kontekście lub null
	 * @throws Throwable
	 *
	 */
	public void acceptActivity(String activityId,String processId,String acceptButtonActionName,String userName,
			String password,Map<String,Object> contextMap) throws Throwable
	{		
		log.info("activityId: "+activityId);
		log.info("processId: "+processId);
		log.info("userName: "+userName);
		log.info("acceptActionButtonName: "+acceptButtonActionName);
		
		try{
			ActivityService as=ServiceFactory.getActivityService();
			Activity act=as.getActivity(processId, activityId);
			if(act==null) throw new IllegalArgumentException("Zadanie o podanym activityId nie istnieje");
			
			//zapisuje uzytkowników przypisanych do zadania
			List<String> users=as.getAssignments(processId, activityId);
						
			// Thrown inside the try, so like every failure below it is only logged and the caller
			// sees a normal return.
			if(users.isEmpty()) throw new Exception("Do zadania nie jest przypisany żaden użytkownik");
			
			//sprawdzanie czy zadanie jest uruchomione
			if(act.isOpen()){
				log.info("zadanie jest uruchomione");
				
				//ustalenie użytkownika, który będzie akceptował zadanie
				userName=users.get(0);
			
				log.info("Akceptuje zadanie na użytkowniku: "+userName);
				acceptActivity(activityId, processId, userName, acceptButtonActionName, contextMap,true);
				
				return;
			}
			log.info("zadanie nie jest uruchomione");
						
			//sprawdzanie ilości przypisanych użytkowników
			if(users.size()!=1){
				log.info("zadanie jest przypisane do wielu uzytkownikow: "+users.size());
				
				//jeśli przypisane jest użytkowników więcej niż 1 to użytkownik musi być jednym z nich
				if(users.contains(userName))
				{
					log.info("podany uzytkownik jest przypisany");
					
					log.info("otwieram zadanie na uzytkowniku: "+userName);
					as.openActivity(userName, processId, activityId);
					
					log.info("Akceptuje zadanie na użytkowniku: "+userName);
					acceptActivity(activityId, processId, userName, acceptButtonActionName, contextMap,true);
				}
				else{
					//zadanie zostało przypisane do wielu użytkowników
					//jeśli nie podano użytkownika to do akceptacji będzie użyty użytkownik administrator
					if(StringUtils.isBlank(userName)){
						log.info("nie podano loginu");
						
						//ustawienie użytkownika administrator jeśli nie jest podany
						userName=Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
						
						log.info("Rozpoczynam akcpetajce na uzytkwoniku: "+userName);
						
						//przepisanie zadania
						log.info("przepisuje zadanie na: "+userName);
						// The task is reassigned before it is opened, so the open call runs for an
						// assigned user.
						am.changeUser(processId, activityId, userName);						
						
						log.info("otwieram zadanie na uzytkowniku: "+userName);
						as.openActivity(userName, processId, activityId);
						
						log.info("Akceptuje zadanie na użytkowniku: "+userName);
						acceptActivity(activityId, processId, userName, acceptButtonActionName, contextMap,true);
					}
					else 
					{
						log.info("podany uzytkownik nie jest przypsiany do zadania");
						
						log.info("zadnie zostanie zignorowane");
						throw new Exception("Podany uzytkownik nie jest przypsiany do zadania");
					}
				}
			}
			else
			{
				String user=users.get(0);
				
				log.info("do zadania jest przypisany 1 uzytkownik");
				
				log.info("otwieram zadanie na uzytkowniku: "+user);
				as.openActivity(user, processId, activityId);
				
				log.info("Akceptuje zadanie na użytkowniku: "+user);
				acceptActivity(activityId, processId, user, acceptButtonActionName, contextMap,true);
				
			}
		}catch(Exception e){
			// Every Exception is swallowed here, so a batch caller goes on to the next task after
			// a failure.
			log.error(e,e);
		}
		
	}
	
	/**
	 * Akceptuje UWAGA!!! tylko pierwsze zadanie jakie zostanie znalezione
	 * o podanych parametrach w podanym procesie.
	 * 
	 * @param processName
	 * @param activityName
	 * @param resourceType
	 * @param resourceName
	 * @param acceptButtonActionName
	 * @param userName
	 * @param contextMap
	 * @throws Throwable
	 */
	public void acceptActivityByName(String processName,String activityName,String acceptButtonActionName,
			String resourceType,String resourceName,String userName,String password,Map<String,Object> contextMap
			,Date startDateFrom, Date startDateTo
			,int xpdlVersion) throws Throwable
	{
		if(Tools.isNullOrEmpty(processName)) throw new IllegalArgumentException("Parametr processName nie może być pusty");
		if(Tools.isNullOrEmpty(activityName)) throw new IllegalArgumentException("Parametr activityName nie może być pusty");
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("activityName", activityName);
		params.put("processName", processName);
		if(!Tools.isNullOrEmpty(resourceType)) params.put("resourceType",resourceType);
		if(!Tools.isNullOrEmpty(resourceName)) params.put("resourceName",resourceName);
		// A negative xpdlVersion means no version filter.
		if(xpdlVersion>=0) params.put("version", String.valueOf(xpdlVersion));
		if(startDateFrom!=null) params.put("startDateFrom", startDateFrom);
		if(startDateTo!=null) params.put("startDateTo", startDateTo);
		
		 List<Map<String, Object>> activities=af.find(params);
		 
		 // Only the first match is used, and which row is first depends on the database result
		 // order.
		 if(activities.isEmpty()) throw new Exception("Nie znaleziono zadań o podanych kryteriach");
		 
		 // The action is resolved from the first task's buttons before the ids are read, and
		 // unlike acceptActivities this ignores acceptWithoutActions.
		 acceptButtonActionName = checkAcceptButtonAction(acceptButtonActionName, 
				 activities.get(0).get("processid").toString(), activities.get(0).get("activityid").toString());
		 
		 String activityId = (String) activities.get(0).get("activityid");
		 String processId = (String) activities.get(0).get("processid");
		 
		 log.info("actId: "+activityId);
		 log.info("procId: "+processId);
		 
		 acceptActivity(activityId, processId, acceptButtonActionName, userName, password, contextMap);
	}
	
	/**
	 * 
	 * dodatkowo, jeśli acceptWithoutActions jest false a w zadaniu zostanie znaleziony dokładnie jeden przycisk
	 * to akcja tego przycisku zostanie przypisana.
	 * 
	 * @param xpdlVersion wskazuje na wersję XPDL do której należy zadanie (wartość ujemna - bez filtrowania po wersji)
	 * @param processDefId
	 * @param activityDefId
	 * @param acceptButtonActionName
	 * @param resourceType
	 * @param resourceName
	 * @param userName
	 * @param password
	 * @param contextMap
	 * @throws Throwable
	 */
	public void acceptActivities(String processDefId,String activityDefId,String acceptButtonActionName,
			String resourceType,String resourceName,String userName,String password,Map<String,Object> contextMap
			,Date startDateFrom, Date startDateTo
			,int xpdlVersion) throws Throwable
	{
		if(Tools.isNullOrEmpty(processDefId)) throw new IllegalArgumentException("Parametr processDefId nie może być pusty");
		if(Tools.isNullOrEmpty(activityDefId)) throw new IllegalArgumentException("Parametr activityDefId nie może być pusty");
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("processDefId", processDefId);
		params.put("activityDefId", activityDefId);
		if(!Tools.isNullOrEmpty(resourceType)) params.put("resourceType",resourceType);
		if(!Tools.isNullOrEmpty(resourceName)) params.put("resourceName",resourceName);
		if(xpdlVersion>=0) params.put("version", String.valueOf(xpdlVersion));
		if(startDateFrom!=null) params.put("startDateFrom", startDateFrom);
		if(startDateTo!=null) params.put("startDateTo", startDateTo);
		
		 List<Map<String, Object>> activities=af.find(params);
		 
		 if(activities.isEmpty()) throw new Exception("Nie znaleziono zadań o podanych kryteriach");
	 
		 // The button action is resolved once from the first task and reused for every task found,
		 // assuming they all share the same button setup.
		 if(!acceptWithoutActions){
			 acceptButtonActionName = checkAcceptButtonAction(acceptButtonActionName, 
					 activities.get(0).get("processid").toString(), activities.get(0).get("activityid").toString());
		 }
		 
		 // Each task runs through the public acceptActivity, so one failing task is logged and the
		 // loop continues.
		 for(Map<String, Object> act:activities){
			 
			 String activityId = (String) act.get("activityid");
			 String processId = (String) act.get("processid");
			 
			 acceptActivity(activityId, processId, acceptButtonActionName, userName, password, contextMap);			 
		 }
	}

	/**
	 * ustala nazwę akcji na podstawie przycisków zdefiniowanych w zadaniu
	 * 
	 * @param acceptButtonActionName
	 * @param processId
	 * @param activityId
	 * @return nazwa akcji przycisku, jeśli jest jeden przycisk; pusty ciąg, jeśli nie ma przycisków;
	 * 			w przeciwnym razie podana nazwa akcji
	 */
	private String checkAcceptButtonAction(String acceptButtonActionName,
			String processId, String activityId) {		
		List<Map<String,Object>> buttons=am.getButtonsFromActivity(processId, activityId);
		int buttonsCount=buttons.size();
		
		// Several buttons with no action name is rejected; with a name given, the name is passed
		// on as is.
		if(buttonsCount > 1 && (acceptButtonActionName == null || acceptButtonActionName.isEmpty())){
			throw new IllegalArgumentException("W zadaniu zdefiniowano więcej niż 1 przycisk. Nazwa akcji jest wymagana.");
		}
        
        // A single button always wins, even over an explicitly given action name.
        if(buttonsCount == 1) {
              acceptButtonActionName = (String) buttons.get(0).get("actionName");
        }
        
        else if(buttonsCount == 0) {
        	acceptButtonActionName = "";
        }
        
        else {
              log.warn("Nie obsłużona akcja");
        }
        return acceptButtonActionName;
	}
	

	/**
	 * wskazuje czy akceptacja zadań ma zostać wykonania w trybie ignorującym taskbutton i ich akcji
	 * 
	 * @return the acceptWithoutActions
	 */
	public boolean isAcceptWithoutActions() {
		return acceptWithoutActions;
	}

	/**
	 * wskazuje czy akceptacja zadań ma zostać wykonania w trybie ignorującym taskbutton i ich akcji
	 * 
	 * @param acceptWithoutActions the acceptWithoutActions to set
	 */
	public void setAcceptWithoutActions(boolean acceptWithoutActions) {
		this.acceptWithoutActions = acceptWithoutActions;
	}
}
