/*
 * Builds the data for the notification-definition edit page. execute resolves the definition id
 * from the request, or from the session when the parameter is blank. It loads the workflow process
 * of the first process/activity row stored for that definition. It then fills request attributes
 * with the definition's fields, the process's activities and variables, and the rows produced by
 * the two static helpers. Which view is forwarded to depends on flag parameters sent by table
 * requests. Both helpers query by definition id and return null instead of throwing when anything
 * fails.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationActivityInfo;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.NotificationRecipientInfo;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class EditNotificationAction extends Action {
	
	
	/**
	 * Shared by all three methods, which log entry at debug level and failures at error level.
	 */
	public static Logger log = Logger.getLogger(EditNotificationAction.class);

	/**
	 * Resolves the label keys shown in the recipient and condition columns; one instance serves
	 * every request.
	 */
	private static I18N oMessage = new I18N();

	/**
	 * Lists the activities a notification is bound to, as id/name pairs resolved against the
	 * workflow definition. Rows whose activity id is not found in the process are dropped rather
	 * than shown with blank names. Any failure returns null, including a definition with no rows,
	 * where get(0) throws.
	 */
	public static ArrayList<NotificationActivityInfo> getNotificationActivityInfo(String notificationDefId, HttpSession session){
		log.debug("****************************** EditNotificationAction.getNotificationActivityInfo *********************************");
		try {
			DBManagement dbManagement = new DBManagement();
			// The process is taken from the first row only, so every row's activity is looked up
			// in that one process.
			String procTypeId = dbManagement.getNotificationProcActByNotificationDefId(notificationDefId).get(0).getProcessDefId();

			WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
			
			ArrayList<NotificationProcActTable> alNotificationProcAct = dbManagement.getNotificationProcActByNotificationDefId(notificationDefId);
			ArrayList<NotificationActivityInfo> alNotificationActivityInfo = new ArrayList<NotificationActivityInfo>();
			
			int x = 0;
			for(x=0;x < alNotificationProcAct.size();x++){
				NotificationActivityInfo notificationActivityInfo = new NotificationActivityInfo();
				notificationActivityInfo.setM_sNotificationDefId(notificationDefId);
				
				NotificationProcActTable notificationProcActTable = alNotificationProcAct.get(x);
				
				// The row's own database id is kept alongside the activity id so the page can
				// address this binding row, not just the activity.
				notificationActivityInfo.setM_sNotificationProcActDefId(notificationProcActTable.getId().toString());
				
				Activity activity = wp.getActivity(notificationProcActTable.getActivityDefId());
				
				if(activity!=null){
					notificationActivityInfo.setM_sNotificationActivityId(activity.getId());
					notificationActivityInfo.setM_sNotificationActivityName(activity.getName());
					
					alNotificationActivityInfo.add(notificationActivityInfo);
				}
			}
		

			return alNotificationActivityInfo;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Turns each stored recipient row into display strings: the raw type becomes a localized label
	 * and the excluded flag becomes a yes/no label. A type not in the chain leaves the type label
	 * unset. A null type makes compareTo throw, and the whole method then returns null.
	 */
	public static ArrayList<NotificationRecipientInfo> getNotificationRecipientInfo(String notificationDefId){
		log.debug("****************************** EditNotificationAction.getNotificationRecipientInfo *********************************");
		try {

			DBManagement dbManagement = new DBManagement();
			
			
			ArrayList<NotificationRecipientTable> alNotificationRecipient = dbManagement.getNotificationRecipientByNotificationDefId(notificationDefId);
			
			ArrayList<NotificationRecipientInfo> alNotificationRecipientInfo = new ArrayList<NotificationRecipientInfo>();
			
			int z=0;
			for(z=0;z<alNotificationRecipient.size();z++){
				NotificationRecipientTable notificationRecipientTable = alNotificationRecipient.get(z);
				NotificationRecipientInfo notificationRecipientInfo = new NotificationRecipientInfo();
				notificationRecipientInfo.setM_sNotificationRecipientId(notificationRecipientTable.getId().toString());
				notificationRecipientInfo.setM_sNotificationDefId(notificationDefId);
				
				
				String type = notificationRecipientTable.getRecipientType();
				if(type.compareTo("user")==0){
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Uzytkownik"));
				}else if(type.compareTo("group")==0){
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Grupa"));
				}else if(type.compareTo("participant")==0){
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Wykonawca"));
				}else if(type.compareTo("allparticipants")==0){
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Wykonawcy"));
				}else if(type.compareTo("position")==0){
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Stanowisko"));
				}else if(type.compareTo("participanthigherposition")==0){
					notificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Przelozony"));
				}
				
				notificationRecipientInfo.setM_sNotificationRecipient(notificationRecipientTable.getRecipientVal());
				
				
				// Only a non-empty value equal to "true" in any case, e.g. "TRUE", gives the "Tak"
				// label. Null, empty or any other text gives "Nie".
				if((!Tools.isNullOrEmpty(notificationRecipientTable.getRecipientExcluded())) && notificationRecipientTable.getRecipientExcluded().compareToIgnoreCase("true")==0){
					notificationRecipientInfo.setM_sNotificationRecipientExcluded(oMessage.getString("Tak"));
				}else{
					notificationRecipientInfo.setM_sNotificationRecipientExcluded(oMessage.getString("Nie"));
				}
				
				alNotificationRecipientInfo.add(notificationRecipientInfo);
			}
			
			return alNotificationRecipientInfo;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log.debug("****************************** EditNotificationAction *********************************");
		
		try {
			HttpSession session = request.getSession(false);
			// Without an existing session carrying a username, nothing is loaded and the user is
			// sent to the disconnect forward.
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("disconnect");
			}

			String notificationDefId = request.getParameter("notificationDefId");
			
			// A non-blank parameter replaces the id remembered in the session. Paging or sorting
			// requests that omit it fall back to the last id seen.
			if(notificationDefId!=null && notificationDefId.trim().compareToIgnoreCase("")!=0){
				session.setAttribute("notificationDefId", notificationDefId);
			}else{
				notificationDefId = (String) session.getAttribute("notificationDefId");
			}
			
			DBManagement dbManagement = new DBManagement();
			
			// Same first-row lookup as getNotificationActivityInfo; a definition with no rows
			// throws here and ends in the RuntimeException below.
			String procTypeId = dbManagement.getNotificationProcActByNotificationDefId(notificationDefId).get(0).getProcessDefId();
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
			
			
			NotificationDefTable notificationDef = dbManagement.getNotificationDefById(notificationDefId);
			if(notificationDef!=null){				
				NotificationInfo notificationInfo = new NotificationInfo();
				
				notificationInfo.setM_sNotificationDefId(notificationDef.getId().toString());
				
				String conditionType = notificationDef.getConditionType();
				notificationInfo.setM_sNotificationDefConditionType(conditionType);
				
				Map allVariablesMap = wp.getAllVariables();
				// The variable map is keyed by variable id, so the stored condition variable is
				// shown by its display name. An id missing from the process shows the "n_a" label.
				DataField  dataField = (DataField) allVariablesMap.get(notificationDef.getConditionVarName());
				if(dataField!=null){
					notificationInfo.setM_sNotificationDefConditionVarName(dataField.getName());
				}else{
					notificationInfo.setM_sNotificationDefConditionVarName(oMessage.getString("n_a"));
				}
				
				notificationInfo.setM_sNotificationDefConditionVal(notificationDef.getConditionVal());
				notificationInfo.setM_sNotificationDefName(notificationDef.getName());
				notificationInfo.setM_sNotificationDefSubject(notificationDef.getSubject());
				notificationInfo.setM_sNotificationDefTemplatePath(notificationDef.getTemplatePath());
				if(notificationDef.getRecipientPerformer()!=null){
					notificationInfo.setM_sNotificationDefRecipientPerformer(notificationDef.getRecipientPerformer().toString());
				}else{
					// A null performer flag is presented as "false" so the page always receives a
					// string.
					notificationInfo.setM_sNotificationDefRecipientPerformer("false");
				}
				
				Activities activities = wp.getActivities();
				ArrayList<String[]> alActi = new ArrayList<String[]>();
				for (int i = 0; i < activities.size(); i++) {
					Activity activity = (Activity) activities.get(i);
					alActi.add(new String[] { activity.getId(), activity.getName() });
				}
				// Process variables come from the variable-listing action rather than from wp, and
				// are keyed by the process definition id.
				ShowVariablesAction showVariablesAction = new ShowVariablesAction();
				ArrayList<ActivityVariable> alVars = showVariablesAction.GetVarablesForProcess(procTypeId);
				
				request.setAttribute("notificationInfo", notificationInfo);
				request.setAttribute("alNotificationRecipientInfo",getNotificationRecipientInfo(notificationDefId));
				request.setAttribute("alNotificationActivityInfo",getNotificationActivityInfo(notificationDefId, session));
				request.setAttribute("procTypeId", procTypeId);
				request.setAttribute("activities", alActi);
				request.setAttribute("variables", alVars);
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Wrapped because this execute declares no checked exceptions; the error has already
			// been logged.
			throw new RuntimeException(e);
		}
		
		// Checked before the recipients flag, so a request carrying both flags as "true" gets the
		// activity table view.
		String displayTagRequest = request.getParameter("notificationActivities");
		if(displayTagRequest!=null && displayTagRequest.compareToIgnoreCase("true")==0){
			return mapping.findForward("showNewNotificationActivity");
		}

		displayTagRequest = request.getParameter("notificationRecipients");
		if(displayTagRequest!=null && displayTagRequest.compareToIgnoreCase("true")==0){
			return mapping.findForward("showNewNotificationRecipient");
		}
		
		// Also reached when the definition row is missing, in which case none of the request
		// attributes above were set.
		return mapping.findForward("showEditNotification");
	}
}
