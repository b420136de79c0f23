/*
 * String constants shared across the audit code: sequence names, URL patterns, logger naming, tree
 * node ids and icons, export labels and default sorting.
 */
package com.valdador.pwfl.audit.util;

public class AuditConstants {
	
	public static final String auditSequenceName = "pm_audits_id_seq";
	
	/**
	 * Group 1 captures the path between the leading slash and the ending, so "/saveActivity.do"
	 * yields "saveActivity".
	 */
	public static final String actionUrlRegex = "^/(.*)(.do)$";
	/**
	 * The lazy group still runs to the end of input because of \z, so "/app/api/audits/5" captures
	 * "audits/5".
	 */
	public static final String restUrlRegex = "api/(.+?)\\z";
	public static final String customServletUrlRegex = "/(.+?)(.customServlet)$";
	
	public static final String auditLoggerPrefix = "AUDIT.";
	public static final String allLoggerName = "ALL";
	public static final String auditParamSplitSign = "@AUDIT_PARAM@";
	
	public static final String rootId = "root";
	public static final String groupIcon = "style/img/fam/group.png";
	public static final String userIcon = "style/img/fam/user.png";
	
	public static final String author = "Plus Workflow";
	
	public static final String allAuditsTitle = "Elementy_audytowe_systemu_Plus_Workflow";
	public static final String auditsAmountLabel = "Ilosc_audytow";
	public static final String noAuditLabel = "Brak_audytow";
	public static final String avgDurationsLabelLabel = "Sredni_czas_trwania_audytu";
	public static final String auditIdSqeuenceName = "pm_audits_id_seq";
	
	/**
	 * buildFilterConfig treats this auditSuccess value as meaning no success filter.
	 */
	public static final String allAuditsId = "AUDIT_ALL";
	
	public static final String acceptedParamsXML = "accepted-params.xml";
	public static final String acceptedParamsXMLParamIdTag = "PARAM_ID";
	
	public static final String defaultUserAuditsSortBy = "auditStarted";
	public static final String defaultUserAuditsSortDir = "DESC";
};
