/*
 * Builds display-ready summaries of a workflow process definition's e-mail notification
 * definitions and passes them to a Struts view, together with the process's activities and
 * variables. getNotificationInfo reads each definition row through DBManagement and turns its
 * condition type, recipients, linked activities and performer flag into text using the shared I18N
 * instance. It resolves variable and activity names against the WorkflowProcess it is given.
 * execute checks the session, resolves the process type id from the request or the session, loads
 * the process and builds activity id/label pairs. It then stores every result as a request
 * attribute before forwarding.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.SharkFunctions;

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

public class ProcessEmailNotificatonAction extends Action
{
	public static Logger log = Logger
			.getLogger(ProcessEmailNotificatonAction.class);
	/**
	 * One static instance serves every request and is not built from the request, unlike the
	 * I18Nxpdl that execute creates on each call.
	 */
	private static I18N oMessage = new I18N();

	/**
	 * Returns one NotificationInfo per definition row found for procTypeId, in the order
	 * DBManagement returns them, and an empty list when that lookup gives null. Any failure is
	 * logged and rethrown as a RuntimeException, so a caller never receives a partly built list.
	 */
	public static ArrayList<NotificationInfo> getNotificationInfo(
			String procTypeId, WorkflowProcess wp)
	{
		log.debug("****************************** ProcessEmailNotificatonAction.getNotificationInfo *********************************");
		ArrayList<NotificationInfo> alNotificationInfo = new ArrayList<NotificationInfo>();
		try
		{
			DBManagement dbManager = new DBManagement();
			ArrayList<NotificationDefTable> alNotificationDef = dbManager
					.getNotificationDefByProcessDefId(procTypeId);
			if (alNotificationDef != null)
			{
				for (int i = 0; i < alNotificationDef.size(); i++)
				{
					NotificationDefTable notificationDefTable = alNotificationDef
							.get(i);
					NotificationInfo notificationInfo = new NotificationInfo();
					notificationInfo.setM_sNotificationDefId(notificationDefTable.getId().toString());
					//conditionType: {create, start, end, deadline} or {equal, notequal, greaterorequal, lessorequal, greater, less, like}
					String conditionType = notificationDefTable
							.getConditionType();
					// Maps the stored condition type to its message label. A type missing from
					// this chain leaves the label unset, and the rest of the entry is still
					// filled.
					if (conditionType.compareTo("create") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Utworzenie"));
					else if (conditionType.compareTo("deadline") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Przekroczenie_terminu"));
					else if (conditionType.compareTo("end") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Zakonczenie"));
					else if (conditionType.compareTo("equal") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Zmienna_rowna"));
					else if (conditionType.compareTo("greater") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Zmienna_wieksza"));
					else if (conditionType.compareTo("greaterorequal") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Zmienna_wieksza_lub_rowna"));
					else if (conditionType.compareTo("less") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Zmienna_mniejsza"));
					else if (conditionType.compareTo("lessorequal") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Zmienna_mniejsza_lub_rowna"));
					else if (conditionType.compareTo("like") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Zmienna_podobna"));
					else if (conditionType.compareTo("notequal") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Zmienna_rozna"));
					else if (conditionType.compareTo("start") == 0)
						notificationInfo.setM_sNotificationDefConditionType(oMessage
								.getString("Rozpoczecie"));
					// When the stored variable name matches no entry among the process's
					// variables, the n_a label is shown. Otherwise the data field's own name is
					// displayed.
					Map allVariablesMap = wp.getAllVariables();
					DataField dataField = (DataField) allVariablesMap
							.get(notificationDefTable.getConditionVarName());
					if (dataField != null)
					{
						notificationInfo.setM_sNotificationDefConditionVarName(dataField
								.getName());
					}
					else
					{
						notificationInfo.setM_sNotificationDefConditionVarName(oMessage
								.getString("n_a"));
					}
					notificationInfo
							.setM_sNotificationDefConditionVal(notificationDefTable
									.getConditionVal());
					notificationInfo.setM_sNotificationDefName(notificationDefTable
							.getName());
					notificationInfo.setM_sNotificationDefSubject(notificationDefTable
							.getSubject());
					notificationInfo
							.setM_sNotificationDefTemplatePath(notificationDefTable
									.getTemplatePath());
					//add recipients
					ArrayList<NotificationRecipientTable> alNotificationRecipient = dbManager
							.getNotificationRecipientByNotificationDefId(notificationDefTable
									.getId().toString());

					// Builds a comma-separated recipient summary. User, group and position rows
					// append their label and stored value, the other known types append only a
					// label, and unknown types add nothing. For example, a user row with value u1
					// followed by a participant row gives "label: u1, label, " before trimming.
					String notificationDefRecipients = "";
					for (int z = 0; z < alNotificationRecipient.size(); z++)
					{
						NotificationRecipientTable notificationRecipientTable = alNotificationRecipient
								.get(z);
						String type = notificationRecipientTable
								.getRecipientType();
						if (type.compareTo("user") == 0)
						{
							notificationDefRecipients += ""
									+ oMessage.getString("Uzytkownik") + ": "
									+ notificationRecipientTable.getRecipientVal()
									+ ", ";
						}
						else if (type.compareTo("group") == 0)
						{
							notificationDefRecipients += ""
									+ oMessage.getString("Grupa") + ": "
									+ notificationRecipientTable.getRecipientVal()
									+ ", ";
						}
						else if (type.compareTo("participant") == 0)
						{
							notificationDefRecipients += ""
									+ oMessage.getString("Wykonawca") + ", ";
						}
						else if (type.compareTo("allparticipants") == 0)
						{
							notificationDefRecipients += ""
									+ oMessage.getString("Wykonawcy") + ", ";
						}
						else if (type.compareTo("position") == 0)
						{
							notificationDefRecipients += ""
									+ oMessage.getString("Stanowisko") + ": "
									+ notificationRecipientTable.getRecipientVal()
									+ ", ";
						}
						else if (type.compareTo("participanthigherposition") == 0)
						{
							notificationDefRecipients += ""
									+ oMessage.getString("Przelozony") + ", ";
						}
					}
					// Strips the trailing ", " left by the loop: trim removes the space, then
					// substring drops the comma. With no recipients the string stays empty,
					// whereas activities fall back to n_a.
					if (notificationDefRecipients.trim().endsWith(","))
					{
						notificationDefRecipients = notificationDefRecipients.trim();
						notificationDefRecipients = notificationDefRecipients
								.substring(0,
										notificationDefRecipients.length() - 1);
					}
					notificationInfo
							.setM_sNotificationDefRecipients(notificationDefRecipients);
					//add activities
					ArrayList<NotificationProcActTable> alNotificationProcAct = dbManager
							.getNotificationProcActByNotificationDefId(notificationDefTable
									.getId().toString());

					String notificationDefActivityDefIds = "";
					for (int x = 0; x < alNotificationProcAct.size(); x++)
					{
						NotificationProcActTable notificationProcActTable = alNotificationProcAct
								.get(x);
						// A linked activity id that the process does not define resolves to null
						// and is skipped, so it adds nothing to the summary.
						Activity activity = wp
								.getActivity(notificationProcActTable
										.getActivityDefId());
						if (activity != null)
						{
							notificationDefActivityDefIds += activity.getName()
									+ ", ";
						}
					}
					if (notificationDefActivityDefIds.trim().endsWith(","))
					{
						notificationDefActivityDefIds = notificationDefActivityDefIds.trim();
						notificationDefActivityDefIds = notificationDefActivityDefIds
								.substring(
										0,
										notificationDefActivityDefIds.length() - 1);
					}
					else if (notificationDefActivityDefIds.trim().length() <= 0)
					{
						// Reached when no linked activity resolved to a name, which includes the
						// case of having no linked rows at all.
						notificationDefActivityDefIds = oMessage.getString("n_a");
					}
					notificationInfo
							.setM_sNotificationDefActivityDefIds(notificationDefActivityDefIds);
					//recipientPerformer
					if (notificationDefTable.getRecipientPerformer() != null
							&& notificationDefTable.getRecipientPerformer() == true){
						// The null check stops an unset flag from being unboxed. A null flag and a
						// false flag both get the "Nie" label.
						notificationInfo
							.setM_sNotificationDefRecipientPerformer(oMessage
								.getString("Tak"));
					}
					else
					{
						notificationInfo
							.setM_sNotificationDefRecipientPerformer(oMessage
								.getString("Nie"));
					}
					
					alNotificationInfo.add(notificationInfo);
				}
			}
		}
		catch (Exception e)
		{
			// Wrapping the exception passes the cause on to the caller. execute catches it and
			// still forwards to the view.
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return alNotificationInfo;
	}

	/**
	 * Exceptions raised after the session check are logged and swallowed, so the view is shown
	 * even when some request attributes were never set.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		I18Nxpdl xpdl = new I18Nxpdl(request);
		log.debug("****************************** ProcessEmailNotificatonAction *********************************");
		try
		{
			// getSession(false) does not create a session. A missing session, or one with no
			// username, leads to the disconnect forward.
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null)
			{
				return (mapping.findForward("disconnect"));
			}
			String procTypeId = request.getParameter("procTypeId");
			// A non-blank parameter is remembered in the session so that later requests without it
			// reuse the same process. A blank or absent parameter falls back to the stored value,
			// which may be null.
			if (procTypeId != null && procTypeId.trim().compareTo("") != 0)
			{
				session.setAttribute("procTypeId", procTypeId);
			}
			else
			{
				procTypeId = (String) session.getAttribute("procTypeId");
			}
			String processPackageId = request
					.getParameter("processPackageId");

			// Looks up the definition within the given package first, then retries by definition
			// id alone if that lookup returns null.
			WorkflowProcess wp = SharkFunctions
					.getWorkflowProcessByDefId(procTypeId, processPackageId);
			if (wp == null)
			{
				wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
			}

			Activities activities = wp.getActivities();
			ArrayList<String[]> alActi = new ArrayList<String[]>();
			for (int i = 0; i < activities.size(); i++)
			{
				Activity activity = (Activity) activities.get(i);
				// Each entry pairs the activity id with its translated name. The name is looked up
				// by a package/process/activity key, so labels come from the request-bound
				// I18Nxpdl.
				alActi.add(new String[]
				{
					activity.getId(),
					xpdl.getString(XpdlKey.forPackage(processPackageId)
							.forProcess(procTypeId)
							.forActivity(activity.getId())
							.getKey())
				});
			}

			ShowVariablesAction showVariablesAction = new ShowVariablesAction();
			ArrayList<ActivityVariable> alVars = showVariablesAction
					.GetVarablesForProcess(procTypeId);
			ArrayList<NotificationInfo> alNotificationInfo = ProcessEmailNotificatonAction
					.getNotificationInfo(procTypeId, wp);
			request.setAttribute("alNotificationInfo", alNotificationInfo);
			request.setAttribute("procTypeId", procTypeId);
			request.setAttribute("processPackageId", processPackageId);
			request.setAttribute("activities", alActi);
			request.setAttribute("variables", alVars);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return mapping.findForward("showProcessEmailNotification");
	}
}
