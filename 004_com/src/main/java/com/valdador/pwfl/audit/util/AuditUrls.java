/*
 * Maps each audited action to the request path or servlet class name that triggers it, so an
 * incoming URL can be turned into an audit action. Each constant keeps its string in url, and
 * getByUrl scans the constants in declaration order for an exact match, falling back to UNKNOWN.
 */
package com.valdador.pwfl.audit.util;

public enum AuditUrls {
	/**
	 * Some entries hold a fully qualified class name instead of a short path, so a lookup must
	 * pass exactly that string to match them.
	 */
	LOGIN ("com.talrarex.servlet.authorization.UserAuthorizationServlet"),
	LOGOUT ("Logout"),
	SAVE_ACTIVITY_FORM ("SaveActivityForm"),
	ACCEPT_ACTIVITY ("form/accept"),
	ADVANCE_PROCESS_SEARCH ("AdvanceProcessSearch"),
	PROCESS_ACTIVITY ("ProcesActivity"),
	SEARCH_DOC_CLASSES ("SearchDocClasses"),
	SEARCH_LINKS ("SearchLinks"),
	ADD_USER ("AddUser"),
	IMPORT_LDAP_USER ("ImportLDAPUser"),
	CHANGE_USER ("ChangeUser"),
	DELETE_USER ("DeleteUser"),
	SEARCH_USER ("SearchUser"),
	ADD_GROUP ("AddGroup"),
	UPDATE_GROUP ("UpdateGroup"),
	DELETE_GROUP ("DeleteGroup"),
	ADD_SYSTEM_PROTECTION ("AddSystemProtection"),
	DELETE_SYSTEM_PROTECTION ("DeleteSystemProtection"),
	DELETE_FLAT_SYSTEM_PROTECTION ("DeleteFlatSystemProtection"),
	ADD_DELEGATION ("AddDelegation"),
	DELETE_DELEGATION ("DeleteDelegation"),
	ADD_POSITION ("AddPosition"),
	CHANGE_POSITION ("ChangePosition"),
	DELETE_POSITION ("DeletePosition"),
	DELETE_ROLE_FROM_POSITION ("DeletePositionRole"),
	SEARCH_POSITION ("SearchPosition"),
	ADD_ORG_UNIT ("AddOrgUnit"),
	CHANGE_ORG_UNIT ("ChangeOrgUnit"),
	DELETE_ORG_UNIT ("DeleteOrgUnit"),
	SEARCH_ORG_UNIT ("SearchOrgUnit"),
	ADD_DOC_CLASS ("AddDocClass"),
	CHANGE_DOC_CLASS ("ChangeDocClass"),
	DELETE_DOC_CLASS ("DeleteDocClass"),
	ADD_LINK ("AddLink"),
	CHANGE_LINK ("ChangeLink"),
	DELETE_LINK ("DeleteLink"),
	ADD_DIRECTORY ("AddDirectory"),
	DELETE_DIRECTORY ("DeleteDirectory"),
	ADD_DEVICE ("AddDevice"),
	DELETE_DEVICE ("DeleteDevice"),	
	ADD_DOMAIN ("AddDomain"),
	CHANGE_DOMAIN ("ChangeDomain"),
	DELETE_DOMAIN ("DeleteDomain"),
	STATS ("Stats"),
	UPLOAD_FILE ("UploadFile"),
	/**
	 * UPLOAD_FILE_FROM_PROCESS and UPLOAD_FILE_FROM_ARCHIVE share one string, and getByUrl returns
	 * the first match in declaration order, so looking up form/documents/upload always yields
	 * UPLOAD_FILE_FROM_PROCESS.
	 */
	UPLOAD_FILE_FROM_PROCESS ("form/documents/upload"),
	UPLOAD_FILE_FROM_ARCHIVE ("form/documents/upload"),
	CHECKOUT_FILE_FROM_ARCHIVE ("CheckOutFile"),
	CHECKOUT_FILE_FROM_PROCESS ("form/documents/checkOut"),
	SHOW_VIEW_SETTINGS ("ShowViewSettings"),
	CREATE_PROCESS ("CreateProcess"),
	PROCESS_FLOW_ACCEPT_ACTIVITY ("processFlow/acceptActivity"),
	FORM_SAVE ("form/save"),
	DOCUMENTS_UPLOAD ("documents/upload"),
	ADD_NOTIFICATION ("AddNotification"),	
	CHANGE_NOTIFICATION ("ChangeNotification"),
	DELETE_NOTIFICATION ("DeleteNotification"),
	ADD_DOCUMENT_TEMPLATE ("AddDocumentTemplate"),
	DELETE_DOCUMENT_TEMPLATE ("DeleteDocumentTemplate"),
	ADD_DOC_CLASS_INDEX ("AddIndex"),
	CHANGE_DOC_CLASS_INDEX ("ChangeIndex"),
	DELETE_DOC_CLASS_INDEX ("DeleteIndex"),
	USER_NOTIFICATIONS ("com.talrarex.servlet.notifications.NotificationConfigurationGridServlet"),
	ADD_DOC_CLASS_ACTION ("AddAction"),
	CHANGE_DOC_CLASS_ACTION ("ChangeAction"),
	DELETE_DOC_CLASS_ACTION ("DeleteAction"),
	ADD_PROCESS_PROTECTION ("AddProcessProtection"),
	DELETE_PROCESS_PROTECTION ("DeleteProcessProtection"),
	INSTALL_MODULE ("com.talrarex.servlet.plugins.InstallPluginServlet"),
	UNINSTALL_MODULE ("UninstallPlugin"),
	ADD_USER_TO_GROUP ("AddUserToGroup"),
	DELETE_USER_FROM_GROUP ("DeleteUserFromGroup"),
	ADD_COMMENT_TO_ACTIVITY ("form/comments/add"),
	DELETE_COMMENT_FROM_ACTIVITY ("form/comments/delete"),
	ADD_GROUP_TO_USER ("AddGroupToUser"),
	DELETE_DOCUMENT_FROM_PROCESS ("DeleteDocumentFromProcess"),
	PROCESS_DETAILS ("ShowProcessHistory"),
	ACTIVITY_DETAILS ("ShowDetailHistory"),
	CHECK_IN_DOCUMENT_FROM_ACTIVITY ("form/documents/checkIn"),
	CHECK_IN_DOCUMENT_FROM_ARCHIVE ("CheckInFileSubmit"),
	DELETE_DOCUMENT_FROM_ARCHIVE ("DeleteDocument"),
	DELETE_SEARCHED_DOCUMENTS ("DeleteSearchedDocuments"),
	DEACTIVATE_USER ("userdeactivation/deactivate"),
	ACTIVATE_USER ("ActivateUser"),
	EDIT_DEACTIVATED_USER ("userdeactivation/change"),
	CHANGE_DOCUMENT_INDEXES ("ChangeDocument"),
	DELETE_PROCESS ("DeleteProcess"),
	ABORT_PROCESS ("AbortProcess"),
	SUSPEND_ACTIVITY ("SuspendActivity"),
	ABORT_ACTIVITY ("AbortActivity"),
	SAVE_VIEW("SaveAdvanceSearchForm"),
	ACCEPT_MANY_ACTIVITIES("AcceptManyActivities"),
	ADD_DOCUMENT_VIEW("AddDocumentView"),
	CHANGE_DOCUMENT_VIEW("ChangeDocumentView"),
	DELETE_DOCUMENT_VIEW("DeleteDocumentView"),
	RUN_VIEW("SearchViewFromUserView"),	
	SAVE_PROCESS_SETTING("SaveProcessSettings"),
	LOAD_LICENSE("com.valdador.pwfl.servlet.LicenseLoad"),
	ADD_DOC_CLASS_PROTECTION("AddDocClassProtection"),
	CHANGE_DOC_CLASS_PROTECTION("ChangeDocClassProtection"),
	DELETE_DOC_CLASS_PROTECTION("DeleteDocClassProtection"),
	ADD_LINK_INDEX("AddLinkIndex"),
	CHANGE_LINK_INDEX("ChangeLinkIndex"),
	DELETE_LINK_INDEX("DeleteLinkIndex"),
	ADD_LINK_CONNECTION("AddLinkConnection"),
	DELETE_LINK_CONNECTION("DeleteLinkConnection"), 
	ADD_LINK_PROTECTION("AddLinkProtection"), 
	CHANGE_LINK_PROTECTION("ChangeLinkProtection"), 
	DELETE_LINK_PROTECTION("DeleteLinkProtection"),
	CHANGE_PASSWORD("ShowUserInfo"),
	PACKAGE_MANAGEMENT("com.talrarex.servlet.packages.PackageManagementServlet"),
	ADD_REPORT("SaveReport"),
	ADD_JASPER_REPORT("JasperReportCreate"),
	RUN_REPORT("ReportCreate"),
	RUN_REPORT_SQL("SQLReportCreate"),
	RUN_SAVED_REPORT("CreateSavedReport"),
	FILTER_REPORT("ReportFilter"),
	ADD_MODULE_RIGHT("AddPluginRight"),
	DELETE_MODULE_RIGHT("DeletePluginRight"),
	ADD_SCHEDULED_TASK("com.talrarex.servlet.scheduledTasks.NewScheduledTaskServlet"),
	MANAGE_SCHEDULED_TASK("com.talrarex.servlet.scheduledTasks.ScheduledTasksServlet"),
	INSTALL_PLUGIN ("plugins/install"),
	UPDATE_PLUGIN ("plugins/update"),
	START_PLUGIN ("plugins/start"),
	STOP_PLUGIN ("plugins/stop"),
	/**
	 * Matching is exact, so only the bare path plugins maps here, while plugins/install,
	 * plugins/update and the rest resolve to their own constants.
	 */
	DELETE_PLUGIN ("plugins"),
	AUTO_LOGIN("AutoLogin"),
	/**
	 * A heartbeat request is recorded under AUTO_LOGOUT.
	 */
	AUTO_LOGOUT("heartbeat"),
	/**
	 * UNKNOWN is the fallback for unmatched lookups and also the exact match for an empty string,
	 * since no other constant holds one.
	 */
	UNKNOWN ("")
	;
	
	
	
	
	
	/**
	 * Assigned only in the constructor; no method changes it.
	 */
	private String url;
	
	private AuditUrls(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
	
	/**
	 * Linear search over values(), so its cost grows with the number of constants. compareTo
	 * returns zero only when the strings are equal character for character, so case and slashes
	 * must match: Logout gives LOGOUT, but logout gives UNKNOWN. A null argument makes compareTo
	 * throw NullPointerException instead of returning UNKNOWN.
	 */
	public static AuditUrls getByUrl(String url) {
		for(AuditUrls auditUrl : AuditUrls.values()) {
			if (auditUrl.getUrl().compareTo(url) == 0) {
				return auditUrl;
			}
		}
		return UNKNOWN;
	}
}
