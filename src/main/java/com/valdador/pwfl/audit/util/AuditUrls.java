/*
 * Maps request path fragments and servlet class names to named audit action constants. Each
 * constant stores the string it stands for, and getByUrl turns an incoming string back into its
 * constant. Any string that matches no entry comes back as UNKNOWN rather than null.
 */
package com.valdador.pwfl.audit.util;

public enum AuditUrls {

	/**
	 * Some values are fully qualified servlet class names rather than short paths. Matching
	 * compares whole strings, so a caller must pass the class name in exactly this form to get
	 * LOGIN.
	 */
	LOGIN("com.talrarex.servlet.authorization.UserAuthorizationServlet"),
	LOGOUT("Logout"),

	SAVE_ACTIVITY_FORM("SaveActivityForm"),
	/**
	 * Values with slashes are multi-segment paths and still need an exact match. For example,
	 * "form/accept/" with a trailing slash, or "/form/accept" with a leading one, would resolve to
	 * UNKNOWN.
	 */
	ACCEPT_ACTIVITY("form/accept"), // form/accept
	ADVANCE_PROCESS_SEARCH("AdvanceProcessSearch"), // AdvanceProcessSearch
	PROCESS_ACTIVITY("ProcesActivity"), // ProcesActivity

	SEARCH_DOC_CLASSES("SearchDocClasses"), // SearchDocClasses
	SEARCH_LINKS("SearchLinks"), // SearchLinks

	ADD_USER("AddUser"), // AddUser
	IMPORT_LDAP_USER("ImportLDAPUser"),
	CHANGE_USER("ChangeUser"),
	DELETE_USER("DeleteUser"),
	SEARCH_USER("SearchUser"), // SearchUser

	ADD_GROUP("AddGroup"), // AddGroup
	UPDATE_GROUP("UpdateGroup"),
	DELETE_GROUP("DeleteGroup"), // DeleteGroup

	ADD_SYSTEM_PROTECTION("AddSystemProtection"),
	DELETE_SYSTEM_PROTECTION("DeleteSystemProtection"),
	DELETE_FLAT_SYSTEM_PROTECTION("DeleteFlatSystemProtection"),

	ADD_DELEGATION("AddDelegation"), // AddDelegation
	DELETE_DELEGATION("DeleteDelegation"), // DeleteDelegation

	ADD_POSITION("AddPosition"), // AddPosition
	CHANGE_POSITION("ChangePosition"),
	DELETE_POSITION("DeletePosition"), // DeletePosition
	DELETE_ROLE_FROM_POSITION("DeletePositionRole"),
	SEARCH_POSITION("SearchPosition"), // SearchPosition

	ADD_ORG_UNIT("AddOrgUnit"), // AddOrgUnit
	CHANGE_ORG_UNIT("ChangeOrgUnit"),
	DELETE_ORG_UNIT("DeleteOrgUnit"), // DeleteOrgUnit
	SEARCH_ORG_UNIT("SearchOrgUnit"), // SearchOrgUnit

	ADD_DOC_CLASS("AddDocClass"), // AddDocClass
	CHANGE_DOC_CLASS("ChangeDocClass"),
	DELETE_DOC_CLASS("DeleteDocClass"), // DeleteDocClass

	ADD_LINK("AddLink"), // AddLink
	CHANGE_LINK("ChangeLink"),
	DELETE_LINK("DeleteLink"), // DeleteLink

	ADD_DIRECTORY("AddDirectory"), // AddDirectory
	DELETE_DIRECTORY("DeleteDirectory"), // DeleteDirectory

	ADD_DEVICE("AddDevice"), // AddDevice
	DELETE_DEVICE("DeleteDevice"), // DeleteDevice

	ADD_DOMAIN("AddDomain"), // AddDomain
	CHANGE_DOMAIN("ChangeDomain"),
	DELETE_DOMAIN("DeleteDomain"), // DeleteDomain

	STATS("Stats"), // Stats
	
	UPLOAD_FILE("UploadFile"), // UploadFile

	SHOW_VIEW_SETTINGS("ShowViewSettings"), // ShowViewSettings
	CREATE_PROCESS("CreateProcess"), // CreateProcess
	PROCESS_FLOW_ACCEPT_ACTIVITY("processFlow/acceptActivity"), // processFlow/acceptActivity
	FORM_SAVE("form/save"), // form/save
	DOCUMENTS_UPLOAD("documents/upload"), // documents/upload


	/*
	 * Notifications
	 */
	ADD_NOTIFICATION("AddNotification"), // AddNotification
	CHANGE_NOTIFICATION("ChangeNotification"),
	DELETE_NOTIFICATION("DeleteNotification"), // DeleteNotification

	/*
	 * Document Templates
	 */
	ADD_DOCUMENT_TEMPLATE("AddDocumentTemplate"), // AddDocumentTemplate
	DELETE_DOCUMENT_TEMPLATE("DeleteDocumentTemplate"), //DeleteDocumentTemplate

	/*
	 * Document Class Index
	 */
	ADD_DOC_CLASS_INDEX("AddIndex"), // AddIndex
	CHANGE_DOC_CLASS_INDEX("ChangeIndex"), // ChangeIndex
	DELETE_DOC_CLASS_INDEX("DeleteIndex"), // DeleteIndex

	/*
	 * User Notifications
	 */
	USER_NOTIFICATIONS("com.talrarex.servlet.notifications.NotificationConfigurationGridServlet"),

	/*
	 * Document Class Actions
	 */
	ADD_DOC_CLASS_ACTION("AddAction"),
	CHANGE_DOC_CLASS_ACTION("ChangeAction"),
	DELETE_DOC_CLASS_ACTION("DeleteAction"),

	/*
	 * Process protection
	 */
	ADD_PROCESS_PROTECTION("AddProcessProtection"), // AddProcessProtection
	DELETE_PROCESS_PROTECTION("DeleteProcessProtection"), // DeleteProcessProtection

	/*
	 * Modules
	 */
	INSTALL_MODULE("com.talrarex.servlet.plugins.InstallPluginServlet"),
	UNINSTALL_MODULE("UninstallPlugin"),

	/*
	 * Group to User
	 */
	ADD_USER_TO_GROUP("AddUserToGroup"),
	DELETE_USER_FROM_GROUP("DeleteUserFromGroup"),

	/*
	 * Comments
	 */
	ADD_COMMENT_TO_ACTIVITY("form/comments/add"), // form/comments/add
	DELETE_COMMENT_FROM_ACTIVITY("form/comments/delete"), // form/comments/delete

	ADD_GROUP_TO_USER("AddGroupToUser"),

	DELETE_DOCUMENT_FROM_PROCESS("DeleteDocumentFromProcess"),

	PROCESS_DETAILS("ShowProcessHistory"), // ShowProcessHistory

	ACTIVITY_DETAILS("ShowDetailHistory"), // ShowDetailHistory

	CHECK_IN_DOCUMENT_FROM_ACTIVITY("form/documents/checkIn"), // form/documents/checkIn
	CHECK_IN_DOCUMENT_FROM_ARCHIVE("CheckInFileSubmit"), //CheckInFileSubmit

	DELETE_DOCUMENT_FROM_ARCHIVE("DeleteDocument"), // DeleteDocument
	CHANGE_DOCUMENT_INDEXES("ChangeDocument"), //ChangeDocument

	DELETE_PROCESS("DeleteProcess"),
	ABORT_PROCESS("AbortProcess"),

	SUSPEND_ACTIVITY("SuspendActivity"),
	ABORT_ACTIVITY("AbortActivity"),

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

	/**
	 * The value does not have to echo the constant's name, since lookup uses only the value. A
	 * request for "ShowUserInfo" is therefore recorded as CHANGE_PASSWORD.
	 */
	CHANGE_PASSWORD("ShowUserInfo"),

	/*
	 * Reports
	 */
	PACKAGE_MANAGEMENT("com.talrarex.servlet.packages.PackageManagementServlet"),
	ADD_REPORT("SaveReport"),
	ADD_JASPER_REPORT("JasperReportCreate"),
	RUN_REPORT("ReportCreate"),
	RUN_REPORT_SQL("SQLReportCreate"),
	RUN_SAVED_REPORT("CreateSavedReport"),
	FILTER_REPORT("ReportFilter"),


	/*
	 * Module Rights
	 */
	ADD_MODULE_RIGHT("AddPluginRight"),
	DELETE_MODULE_RIGHT("DeletePluginRight"),
	/*
	 * Scheduled tasks
	 */
	ADD_SCHEDULED_TASK("com.talrarex.servlet.scheduledTasks.NewScheduledTaskServlet"), // NewScheduledTaskServlet
	MANAGE_SCHEDULED_TASK("com.talrarex.servlet.scheduledTasks.ScheduledTasksServlet"), // ScheduledTasksServlet

	/*
	 * Plugins
	 */
	INSTALL_PLUGIN("plugins/install"),
	UPDATE_PLUGIN("plugins/update"),
	START_PLUGIN("plugins/start"),
	STOP_PLUGIN("plugins/stop"),
	/**
	 * "plugins" is a prefix of the four values above it, but exact matching keeps them apart.
	 * "plugins/start" resolves to START_PLUGIN, not DELETE_PLUGIN.
	 */
	DELETE_PLUGIN("plugins"),

	/*
	 * Calendars (REST; the type by HTTP method, the numeric path segments dropped)
	 */
	CALENDAR_RESOURCE("calendar/resource"),
	CALENDAR_RESOURCE_GROUP("calendar/resource/group"),
	CALENDAR_RESOURCE_SHARE("calendar/resource/share"),
	USER_CALENDAR_SHARE("calendar/user/share"),
	PROCESS_CALENDAR_SHARE("calendar/process/share"),

	AUTO_LOGIN("AutoLogin"),
	/**
	 * The value differs from the constant's name here too, so a "heartbeat" request is recorded as
	 * AUTO_LOGOUT.
	 */
	AUTO_LOGOUT("heartbeat"),

	/**
	 * getByUrl returns this as its fallback when nothing matches. It must therefore remain an
	 * element of this enum.
	 */
	UNKNOWN("");

	/**
	 * Set once by the constructor and only read afterwards through getUrl in the shown code.
	 */
	private String url;

	private AuditUrls(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Walks values() in declaration order and returns the first constant whose url compareTo the
	 * argument gives 0, which means the strings are equal, case included. For example, "AddUser"
	 * yields ADD_USER, while "adduser" yields UNKNOWN. If two constants ever shared a value, the
	 * earlier one would always win. The argument must not be null, because String.compareTo throws
	 * NullPointerException on a null argument.
	 */
	public static AuditUrls getByUrl(String url) {
		for (AuditUrls auditUrl : AuditUrls.values()) {
			if (auditUrl.getUrl().compareTo(url) == 0) {
				return auditUrl;
			}
		}
		// Reached only after every constant has failed to match.
		return AuditUrls.UNKNOWN;
	}


}
