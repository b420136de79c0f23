/*
 * Saves a new e-mail notification for a process definition and rebuilds the notification page.
 * After the session check, it validates the required fields in a fixed order and stops at the
 * first empty one. When all are present it writes a definition row and uses the returned id to
 * link an activity row and a recipient row, then resets the form. Saved or not, it loads the
 * process's workflow definition to list activities, variables and existing notifications for the
 * page. Any exception is logged and answered with a generic error on the same forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.NotificationForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Akcja odpowiada za dodawanie nowego powiadomienia do bazy danych 
 */
public class AddNotificationAction extends Action {
	
	public static Logger log = Logger.getLogger(AddNotificationAction.class);

	@Override
	public ActionForward execute( ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		// Everything, the session check included, runs inside this try, so a failure anywhere ends
		// in the catch below with only the message attributes set.
		try{

		I18N oMessage = new I18N( request );
		
		HttpSession session = request.getSession(false);
		if( session == null
				|| session.getAttribute("username") == null ) {
			return mapping.findForward( "disconnect" );
		}
		
		
		NotificationForm notificationForm = (NotificationForm)form;
		
		String name       = notificationForm.getName();
		String subject    = notificationForm.getSubject();
		String path       = notificationForm.getPath();
		String condition  = notificationForm.getCondition();
		String variable   = notificationForm.getVariable();
		String value      = notificationForm.getValue();
		String activity   = notificationForm.getActivity();
		String recipientType   = notificationForm.getRecipientType();
		String recipient   = notificationForm.getRecipient();
		String process    = notificationForm.getProcDefId();
		boolean bRecipientPerformer = notificationForm.getRecipientPerformer();
		
		// The message stays "success" with empty text unless a validation step below replaces it.
		String messageType = "success";
		String message = "";
		
		DBManagement dbManagement = new DBManagement();
		
		boolean bAddNotificationDef = true; 
		
		//walidacja formy
		if( name == null || name.trim().compareToIgnoreCase( "" ) == 0 ) {
			messageType = "error";
			message     = oMessage.getString("Prosze_uzupelnic_nastepujace_pole")+" : " + oMessage.getString("Nazwa");
			bAddNotificationDef = false;
		}
		else if( subject == null || subject.trim().compareToIgnoreCase( "" ) == 0 ) {
			messageType = "error";
			message     = oMessage.getString("Prosze_uzupelnic_nastepujace_pole")+" : " + oMessage.getString("Temat");
			bAddNotificationDef = false;
		}
		else if( path == null || path.trim().compareToIgnoreCase( "" ) == 0 ) {
			messageType = "error";
			message     = oMessage.getString("Prosze_uzupelnic_nastepujace_pole")+" : " + oMessage.getString("Sciezka_szablonu");
			bAddNotificationDef = false;
		}
		else if( condition == null || condition.trim().compareToIgnoreCase( "" ) == 0 ) {
			messageType = "error";
			message     = oMessage.getString("Prosze_uzupelnic_nastepujace_pole")+" : " + oMessage.getString("Typ_warunku_wyslania");
			bAddNotificationDef = false;
		}
		else if( recipientType == null || recipientType.trim().compareToIgnoreCase( "" ) == 0 ) {
			messageType = "error";
			message     = oMessage.getString("Prosze_uzupelnic_nastepujace_pole")+" : " + oMessage.getString("Typ_odbiorcy");
			bAddNotificationDef = false;
		}
		else if( process == null || process.trim().compareToIgnoreCase( "" ) == 0 ) {
			// A missing process id is reported with the generic error key, not as a missing field.
			messageType = "error";
			message     = oMessage.getString("Nieznany_blad");
			bAddNotificationDef = false;
		}
		
		
		if( bAddNotificationDef )
		{
	    	//zapisanie notyfikacji tabeli NostificationDef
			NotificationDefTable notificationDefTable = new NotificationDefTable();
			notificationDefTable.setName( name );
			notificationDefTable.setSubject( subject );
			notificationDefTable.setTemplatePath( path );
			notificationDefTable.setConditionType( condition );
			notificationDefTable.setConditionVarName( variable );
			notificationDefTable.setConditionVal( value );
			notificationDefTable.setRecipientPerformer( bRecipientPerformer );

			// The id returned for the new definition row is turned into text so the activity link
			// and recipient rows below can refer to it; those two writes depend on this one.
			String notificationDefId = String.valueOf( dbManagement.addNotificationDef( notificationDefTable ) );
		    
		    //zapisanie w tabeli NostificationProcAct
			NotificationProcActTable notificationProcActTable = new NotificationProcActTable();
			notificationProcActTable.setActivityDefId( activity );
			notificationProcActTable.setProcessDefId( process );
			notificationProcActTable.setNotificationDefId( notificationDefId ); 
			
			dbManagement.addNotificationProcAct( notificationProcActTable );
		    
		    
		    //zapisanie w tabeli NotificationRecipient
			NotificationRecipientTable notificationRecipientTable = new NotificationRecipientTable( notificationDefId, recipientType, recipient, "false" );
			dbManagement.addNotificationRecipient( notificationRecipientTable );
		    
			//czyszczenie formularza w celu dodania nowej notyfikacji
			notificationForm.setName("");
			notificationForm.setSubject("");
			notificationForm.setPath("");
			notificationForm.setCondition("create");
			notificationForm.setVariable(null);
			notificationForm.setValue("");
			notificationForm.setActivity("");
			notificationForm.setRecipientType("user");
			notificationForm.setRecipient("");
			notificationForm.setRecipientPerformer(false);
		}
		
		String procTypeId = process;
		
		// A non-blank processPackageId parameter is used as given; otherwise the package is looked
		// up from the process definition id.
		String processPackageId = request.getParameter( "processPackageId" );
		if( StringUtils.isBlank(processPackageId) ) {
			processPackageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId( procTypeId );
		}
		
        WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(
        		procTypeId,processPackageId );
		Activities activities = wp.getActivities();
		
		ArrayList<String[]> alActi = new ArrayList<String[]>();
		// Each activity is added as a two-element array holding its id and its name, in the order
		// of the definition.
		for(int i = 0; i < activities.size(); i++) {
			Activity activityTMP = (Activity) activities.get(i);
			alActi.add(new String[]{activityTMP.getId(),activityTMP.getName()});
		}
		
		ShowVariablesAction showVariablesAction = new ShowVariablesAction();
		// A fresh ShowVariablesAction is created only to reuse its variable lookup for this
		// process.
		ArrayList<ActivityVariable>  alVars = showVariablesAction.GetVarablesForProcess( procTypeId );
		
		ArrayList<NotificationInfo> alNotificationInfo = ProcessEmailNotificatonAction.getNotificationInfo( procTypeId, wp );
		
		request.setAttribute("alNotificationInfo", alNotificationInfo);
		request.setAttribute("procTypeId", procTypeId);
		request.setAttribute("activities", alActi);
		request.setAttribute("variables", alVars);
		request.setAttribute("message", message);
		request.setAttribute("messageType", messageType);
		// auditSuccess is set on every path that gets here without an exception, validation errors
		// included.
		request.setAttribute("auditSuccess", true);
		return (mapping.findForward("processEmailNotification"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			request.setAttribute("messageType", "error");
			request.setAttribute("message", new I18N( request ).getString("Nieznany_blad"));
		}
		
		// Only reached after an exception, when none of the activity, variable or notification
		// lists has been set.
		return (mapping.findForward("processEmailNotification"));
	}
	
}
