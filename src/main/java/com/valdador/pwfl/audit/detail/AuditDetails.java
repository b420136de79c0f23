/*
 * Turns the serialized parameter string of one audit event into an ordered list of AuditParam
 * name/value pairs. The constructor fixes the event type and loads that type's whitelist of
 * parameter names from AuditDetailsParams. decompose splits the string and keeps only whitelisted
 * names. It then hands the resulting map to a formatter chosen by the switch, by the FORMATTERS
 * table or, as a fallback, the base Formatter, and turns each formatted entry into an AuditParam.
 * An instance is tied to one event type and its whitelist, and decompose can be called repeatedly
 * for strings of that type.
 */
package com.valdador.pwfl.audit.detail;

import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.form.AuditDetailsHandler;
import com.valdador.pwfl.audit.formatter.AcceptActivityFormatter;
import com.valdador.pwfl.audit.formatter.AcceptManyActivitiesFormatter;
import com.valdador.pwfl.audit.formatter.ActivityDetailsFormatter;
import com.valdador.pwfl.audit.formatter.ActivateUserFormatter;
import com.valdador.pwfl.audit.formatter.ActivityStateChangeFormatter;
import com.valdador.pwfl.audit.formatter.AddCommentToActivityFormatter;
import com.valdador.pwfl.audit.formatter.AddDelegationFormatter;
import com.valdador.pwfl.audit.formatter.AddDeleteModuleRightFormatter;
import com.valdador.pwfl.audit.formatter.AddDocClassFormatter;
import com.valdador.pwfl.audit.formatter.AddDocumentTemplateFormatter;
import com.valdador.pwfl.audit.formatter.AddLinkConnectionFormatter;
import com.valdador.pwfl.audit.formatter.AddProcessProtectionFormatter;
import com.valdador.pwfl.audit.formatter.AddRoleToPositionFormatter;
import com.valdador.pwfl.audit.formatter.AddScheduledTaskFormatter;
import com.valdador.pwfl.audit.formatter.AddSystemProtectionFormatter;
import com.valdador.pwfl.audit.formatter.AddViewSqlReportFormatter;
import com.valdador.pwfl.audit.formatter.CalendarResourceFormatter;
import com.valdador.pwfl.audit.formatter.CalendarResourceGroupFormatter;
import com.valdador.pwfl.audit.formatter.CalendarResourceShareFormatter;
import com.valdador.pwfl.audit.formatter.PasswordPolicyUpdateFormatter;
import com.valdador.pwfl.audit.formatter.PasswordProfileAssignedFormatter;
import com.valdador.pwfl.audit.formatter.ProcessCalendarShareFormatter;
import com.valdador.pwfl.audit.formatter.UserCalendarShareFormatter;
import com.valdador.pwfl.audit.formatter.CheckInDocumentFormatter;
import com.valdador.pwfl.audit.formatter.CreateProcessFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassActionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassIndexFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentFromProcessFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentTemplateFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentViewFormatter;
import com.valdador.pwfl.audit.formatter.DeleteLinkConnectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteLinkIndexFormatter;
import com.valdador.pwfl.audit.formatter.DeleteLinkProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteProcessProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteRoleFromPositionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteSystemProtectionFormatter;
import com.valdador.pwfl.audit.formatter.EditDocumentIndexesFormatter;
import com.valdador.pwfl.audit.formatter.EditUserNotificationsFormatter;
import com.valdador.pwfl.audit.formatter.Formatter;
import com.valdador.pwfl.audit.formatter.AddAndDeleteOrgUnitFormatter;
import com.valdador.pwfl.audit.formatter.AddPositionFormatter;
import com.valdador.pwfl.audit.formatter.AddUserFormatter;
import com.valdador.pwfl.audit.formatter.BaseLinkFormatter;
import com.valdador.pwfl.audit.formatter.ChangeDomainFormatter;
import com.valdador.pwfl.audit.formatter.ChangeOrgUnitFormatter;
import com.valdador.pwfl.audit.formatter.ChangePositionFormatter;
import com.valdador.pwfl.audit.formatter.DeletePositionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteScheduledTaskFormatter;
import com.valdador.pwfl.audit.formatter.DeviceFormatter;
import com.valdador.pwfl.audit.formatter.DirectoryFormatter;
import com.valdador.pwfl.audit.formatter.SearchOrgUnitFormatter;
import com.valdador.pwfl.audit.formatter.SearchPositionFormatter;
import com.valdador.pwfl.audit.formatter.UpdateUserSettingsFormatter;
import com.valdador.pwfl.audit.formatter.UserSearchFormatter;
import com.valdador.pwfl.audit.formatter.InstallModuleFormatter;
import com.valdador.pwfl.audit.formatter.ManageScheduledTaskFormatter;
import com.valdador.pwfl.audit.formatter.OpenActivityFormatter;
import com.valdador.pwfl.audit.formatter.ProcessDetailsFormatter;
import com.valdador.pwfl.audit.formatter.ProcessStateChangeFormatter;
import com.valdador.pwfl.audit.formatter.SaveActivityFormatter;
import com.valdador.pwfl.audit.formatter.SaveProcessSettingsFormatter;
import com.valdador.pwfl.audit.formatter.SaveViewFormatter;
import com.valdador.pwfl.audit.formatter.SearchDocClassFormatter;
import com.valdador.pwfl.audit.formatter.SearchLinkFormatter;
import com.valdador.pwfl.audit.formatter.StatsFormatter;
import com.valdador.pwfl.audit.formatter.UploadFileFromArchiveFormatter;
import com.valdador.pwfl.audit.formatter.UploadFileFromProcessFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocClassActionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocClassIndexFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocClassProtectionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocumentViewFormatter;
import com.valdador.pwfl.audit.formatter.UpsertLinkIndexFormatter;
import com.valdador.pwfl.audit.formatter.UpsertLinkProtectionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertNotificationFormatter;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Klasa obsługująca formatowanie parametrów szczegółów zdarzenia audytu.
 * 
 */
public class AuditDetails implements AuditDetailsHandler {

	/**
	 * Formatters of the types that the switch in decompose does not name: users, positions,
	 * organisational units, archive devices, directories and links, LDAP servers, user settings and
	 * deleted scheduled tasks (the formatter picks its fields from the parameters that
	 * accepted-params.xml lets through).
	 */
	private static final Map<AuditTypes, Supplier<Formatter>> FORMATTERS = new EnumMap<AuditTypes, Supplier<Formatter>>(AuditTypes.class);

	static {
		// Constructor references act as suppliers, so each lookup in decompose builds a fresh
		// formatter instead of sharing one instance between calls. Several types, such as the add
		// and delete variants for org units, devices, directories and links, map to the same
		// formatter class. Only types that reach the default branch consult this table, so an
		// entry for a type that already has a case in the switch has no effect.
		FORMATTERS.put(AuditTypes.AUDIT_ADD_USER, AddUserFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_SEARCH_USER, UserSearchFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_ADD_POSITION, AddPositionFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_UPDATE_POSITION, ChangePositionFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_DELETE_POSITION, DeletePositionFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_SEARCH_POSITION, SearchPositionFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_ADD_ORG_UNIT, AddAndDeleteOrgUnitFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_DELETE_ORG_UNIT, AddAndDeleteOrgUnitFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_UPDATE_ORG_UNIT, ChangeOrgUnitFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_SEARCH_ORG_UNIT, SearchOrgUnitFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_ADD_DEVICE, DeviceFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_DELETE_DEVICE, DeviceFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_ADD_DIRECTORY, DirectoryFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_DELETE_DIRECTORY, DirectoryFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_ADD_LINK, BaseLinkFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_UPDATE_LINK, BaseLinkFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_DELETE_LINK, BaseLinkFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_UPDATE_LDAP_SERVER, ChangeDomainFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_UPDATE_USER_SETTINGS, UpdateUserSettingsFormatter::new);
		FORMATTERS.put(AuditTypes.AUDIT_DELETE_SCHEDULED_TASK, DeleteScheduledTaskFormatter::new);
	}

	/**
	 * Fixed at construction; selects which formatter decompose uses.
	 */
	private AuditTypes auditType;
	/**
	 * Whitelisted parameter names for auditType, in the order the XML lists them. The list is
	 * empty when the type is absent or the file cannot be read, and then decompose keeps nothing
	 * from its input.
	 */
	private List<String> acceptedParams;

	public AuditDetails(AuditTypes auditType) {
		this.auditType = auditType;
		// A new AuditDetailsParams parses accepted-params.xml here. The whitelist is therefore
		// read once per AuditDetails instance, not on each decompose call.
		AuditDetailsParams adp = new AuditDetailsParams();
		acceptedParams = adp.getAcceptedParams(auditType);
	}
	
	@Override
	public List<AuditParam> decompose(String auditParams) {
		List<AuditParam> decomposition = new ArrayList<AuditParam>();
		// Holds accepted names and their raw values. Being a HashMap, it carries no order, so the
		// formatters or the default reordering decide the output order. A name repeated in the
		// input keeps its last value, because each put overwrites the previous one.
		HashMap<String, String> map = new HashMap<String, String>();
		// The token contains no regex metacharacters, so split matches it literally. An empty
		// input yields one empty entry. Its empty name is never whitelisted, because blank names
		// are dropped when the list is loaded, so the result is an empty list.
		String[] entries = auditParams.split("@AUDIT_PARAM@");

		for (String entry : entries) {
			// The limit of -1 keeps trailing empty strings. For example, "note=" gives [note, ""]
			// and "note=a=b" gives [note, a, b]. An entry with no '=' gives a one-element array
			// whose only element is the whole entry, used as the name.
			String[] equalSplit = entry.split("=", -1);
			// Only whitelisted names survive. With the whitelist [userId, note], the input
			// "userId=5@AUDIT_PARAM@x=1" keeps just userId, and x is dropped.
			if (acceptedParams.contains(equalSplit[0])) {
				// The whole split array, name part included, is passed to AuditTools.joinTabValue
				// with "=" as the separator, and its result becomes the stored value.
				map.put(equalSplit[0], AuditTools.joinTabValue(equalSplit, "="));
			}
		}

		// Set by whichever branch the switch takes. formattedMap must be non-null once the switch
		// ends, because the closing loop iterates over it.
		Formatter formatter = null;
		LinkedHashMap<String, String> formattedMap = null;
		
		// Each case builds a new formatter for this call and gets back an insertion-ordered map
		// whose keys become parameter names. Stacked case labels, such as the add and edit
		// variants, share one formatter class and so produce the same field layout.
		switch (auditType) {
		case AUDIT_OPEN_ACTIVITY:
			formatter = new OpenActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SAVE_ACTIVITY:
			formatter = new SaveActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ACCEPT_ACTIVITY:
			formatter = new AcceptActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SEARCH_DOCCLASS:
			formatter = new SearchDocClassFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SEARCH_LINK:
			formatter = new SearchLinkFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_SYSTEM_PROTECTION:
			formatter = new AddSystemProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_SYSTEM_PROTECTION:
			formatter = new DeleteSystemProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DELEGATION:
			formatter = new AddDelegationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_STATS:
			formatter = new StatsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPLOAD_FILE_FROM_PROCESS:
			formatter = new UploadFileFromProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPLOAD_FILE_FROM_ARCHIVE:
			formatter = new UploadFileFromArchiveFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CREATE_PROCESS:
			formatter = new CreateProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOCCLASS:
			formatter = new AddDocClassFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_ROLE_TO_POSITION:
			formatter = new AddRoleToPositionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_ROLE_FROM_POSITION:
			formatter = new DeleteRoleFromPositionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_NOTIFICATION:
		case AUDIT_EDIT_NOTIFICATION:
			formatter = new UpsertNotificationFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_ADD_DOCUMENT_TEMPLATE:
			formatter = new AddDocumentTemplateFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_DELETE_DOCUMENT_TEMPLATE:
			formatter = new DeleteDocumentTemplateFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_ADD_DOC_CLASS_INDEX:
		case AUDIT_UPDATE_DOC_CLASS_INDEX:
			formatter = new UpsertDocClassIndexFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_DELETE_DOC_CLASS_INDEX:
			formatter = new DeleteDocClassIndexFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_ADD_DOC_CLASS_ACTION:
		case AUDIT_EDIT_DOC_CLASS_ACTION:
			formatter = new UpsertDocClassActionFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_DELETE_DOC_CLASS_ACTION:
			formatter = new DeleteDocClassActionFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_ADD_PROCESS_PROTECTION:
			formatter = new AddProcessProtectionFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_DELETE_PROCESS_PROTECTION:
			formatter = new DeleteProcessProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_INSTALL_MODULE:
			formatter = new InstallModuleFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_COMMENT_TO_ACTIVITY:
			formatter = new AddCommentToActivityFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_DELETE_DOCUMENT_FROM_PROCESS:
			formatter = new DeleteDocumentFromProcessFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_PROCESS_DETAILS:
			formatter = new ProcessDetailsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ACTIVITY_DETAILS:
			formatter = new ActivityDetailsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CHECK_IN_DOCUMENT_FROM_ACTIVITY:
		case AUDIT_CHECK_IN_DOCUMENT_FROM_ARCHIVE:
			formatter = new CheckInDocumentFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_EDIT_DOCUMENT_INDEXES:
			formatter = new EditDocumentIndexesFormatter();
			formattedMap = formatter.format(map);
			break;
		// Only a process abort uses the process state formatter. Suspending or aborting an
		// activity goes to ActivityStateChangeFormatter in the next case.
		case AUDIT_ABORT_PROCESS:
			formatter = new ProcessStateChangeFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SUSPEND_ACTIVITY:
		case AUDIT_ABORT_ACTIVITY:
			formatter = new ActivityStateChangeFormatter();			
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SAVE_VIEW:
			formatter = new SaveViewFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ACCEPT_MANY_ACTIVITIES:
			formatter = new AcceptManyActivitiesFormatter();
			formattedMap = formatter.format(map);
			break;
			
		case AUDIT_ADD_DOCUMENT_VIEW:
		case AUDIT_EDIT_DOCUMENT_VIEW:
			formatter = new UpsertDocumentViewFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_DOCUMENT_VIEW:
			formatter = new DeleteDocumentViewFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SAVE_PROCESS_SETTINGS:
			formatter = new SaveProcessSettingsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOC_CLASS_PROTECTION:
		case AUDIT_EDIT_DOC_CLASS_PROTECTION:
			formatter = new UpsertDocClassProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_DOC_CLASS_PROTECTION:
			formatter = new DeleteDocClassProtectionFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_ADD_LINK_INDEX:
		case AUDIT_EDIT_LINK_INDEX:
			formatter = new UpsertLinkIndexFormatter();
			formattedMap = formatter.format(map);
			break;

		case AUDIT_DELETE_LINK_INDEX:
			formatter = new DeleteLinkIndexFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_LINK_CONNECTION:
			formatter = new AddLinkConnectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_LINK_CONNECTION:
			formatter = new DeleteLinkConnectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_LINK_PROTECTION:
		case AUDIT_EDIT_LINK_PROTECTION:
			formatter = new UpsertLinkProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_LINK_PROTECTION:
			formatter = new DeleteLinkProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_EDIT_USER_NOTIFICATIONS:
			formatter = new EditUserNotificationsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_VIEW_REPORT:
		case AUDIT_ADD_SQL_QUERY_REPORT:
			formatter = new AddViewSqlReportFormatter();
			formattedMap = formatter.format(map);
			break;
			
		case AUDIT_ADD_MODULE_RIGHT:
		case AUDIT_DELETE_MODULE_RIGHT:
			formatter = new AddDeleteModuleRightFormatter();
			formattedMap = formatter.format(map);
			break;
		
		case AUDIT_ACTIVATE_USER:
			formatter = new ActivateUserFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_SCHEDULED_TASK:
			formatter = new AddScheduledTaskFormatter();
			formattedMap = formatter.format(map);
			break;
		// Update, run and stop share one formatter. Adding a scheduled task has its own case
		// above, and deleting one is served from FORMATTERS through the default branch.
		case AUDIT_UPDATE_SCHEDULED_TASK:
		case AUDIT_RUN_SCHEDULED_TASK:
		case AUDIT_STOP_SCHEDULED_TASK:
			formatter = new ManageScheduledTaskFormatter();
			formattedMap = formatter.format(map);
			break;
		// the calendar and password policy types
		case AUDIT_CREATE_CALENDAR_RESOURCE:
		case AUDIT_UPDATE_CALENDAR_RESOURCE:
		case AUDIT_DELETE_CALENDAR_RESOURCE:
			formatter = new CalendarResourceFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CREATE_CALENDAR_RESOURCE_GROUP:
		case AUDIT_UPDATE_CALENDAR_RESOURCE_GROUP:
		case AUDIT_DELETE_CALENDAR_RESOURCE_GROUP:
			formatter = new CalendarResourceGroupFormatter();
			formattedMap = formatter.format(map);
			break;
		// Shares of a single calendar resource and shares of a resource group are formatted by the
		// same class.
		case AUDIT_CREATE_CALENDAR_RESOURCE_SHARE:
		case AUDIT_DELETE_CALENDAR_RESOURCE_SHARE:
		case AUDIT_CREATE_CALENDAR_RESOURCE_GROUP_SHARE:
		case AUDIT_DELETE_CALENDAR_RESOURCE_GROUP_SHARE:
			formatter = new CalendarResourceShareFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_PROCESS_CALENDAR_SHARE:
		case AUDIT_DELETE_PROCESS_CALENDAR_SHARE:
			formatter = new ProcessCalendarShareFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_USER_CALENDAR_SHARE:
		case AUDIT_DELETE_USER_CALENDAR_SHARE:
			formatter = new UserCalendarShareFormatter();
			formattedMap = formatter.format(map);
			break;
		// The profile-assignment event has its own formatter, while creating and changing a
		// profile share PasswordPolicyUpdateFormatter below.
		case AUDIT_PASSWORD_PROFILES_ASSIGNED:
			formatter = new PasswordProfileAssignedFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_PASSWORD_PROFILE_CREATED:
		case AUDIT_PASSWORD_PROFILE_CHANGED:
			formatter = new PasswordPolicyUpdateFormatter();
			formattedMap = formatter.format(map);
			break;
		// Types with no case here take their formatter from FORMATTERS; the others use the base
		// Formatter and then reorder by the whitelist, so output follows the order in
		// accepted-params.xml. Null values are skipped, so names absent from the input produce no
		// AuditParam.
		default:
			// The supplier runs on every call, giving a fresh formatter. Its map is used as
			// returned, with no reordering against the whitelist.
			if (FORMATTERS.containsKey(auditType)) {
				formattedMap = FORMATTERS.get(auditType).get().format(map);
				break;
			}
			formatter = new Formatter();
			// The base formatter's output is stored back into map and serves only as a lookup for
			// the loop below, which discards the formatter's own order.
			map = formatter.format(map);
			formattedMap = new LinkedHashMap<>();
			// Example: with the whitelist [a, b, c] and formatted keys {c, a}, the output holds a
			// and then c, and b is skipped.
			for (String acceptedParam : acceptedParams) {
				String paramValue = map.get(acceptedParam);
				if (paramValue == null) {
					continue;
				}
				formattedMap.put(acceptedParam, paramValue);
			}
			break;
		}
		
		// Each key becomes "AUDIT_PARAM_" plus its upper-cased form; for example, docId becomes
		// AUDIT_PARAM_DOCID. The list follows formattedMap's iteration order.
		for (String key : formattedMap.keySet()) {
			AuditParam p = new AuditParam();
			p.setParamName("AUDIT_PARAM_".concat(key.toUpperCase()));
			p.setParamValue(formattedMap.get(key));
			decomposition.add(p);
		}
		// Never null. It is empty when no parameter was accepted or the formatter returned no
		// entries.
		return decomposition;
	}
}
