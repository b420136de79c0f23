/*
 * Turns a request into an Audit or null in three steps: createAudit asks getAuditType for the
 * type, and only when one comes back builds the audit from getUserId, the remote address and the
 * current thread. getAuditType resolves URLs that serve several operations through byParameter,
 * matching a request parameter or the HTTP method against value/type pairs without regard to case.
 * Every other URL is looked up in TYPES, then by its enum name with "AUDIT_" in front. The only
 * state is the static TYPES map, filled once when the class loads.
 */
package com.valdador.pwfl.audit.request;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.form.AuditCreatorHandler;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.audit.util.AuditUrls;

import java.util.EnumMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Builds the audit of a request: the audit type of its URL (for a servlet that serves several
 * operations, of the operation its parameter names), the user, the client address and the thread.
 * Requests of no audited URL, and read-only operations of such servlets and routes (by parameter or HTTP
 * method), get no audit (null); a handler's own entry (request attribute "audit") may set the type after.
 */
public class AuditCreator implements AuditCreatorHandler {

	/** URLs whose audit type is not named "AUDIT_" + the URL's name. */
	private static final Map<AuditUrls, AuditTypes> TYPES = new EnumMap<AuditUrls, AuditTypes>(AuditUrls.class);

	static {
		// An entry here wins over the name rule: LOGIN gives AUDIT_LOG_IN, not whatever
		// "AUDIT_LOGIN" would resolve to.
		TYPES.put(AuditUrls.LOGIN, AuditTypes.AUDIT_LOG_IN);
		TYPES.put(AuditUrls.LOGOUT, AuditTypes.AUDIT_LOG_OUT);
		TYPES.put(AuditUrls.AUTO_LOGIN, AuditTypes.AUDIT_AUTO_LOG_IN);
		TYPES.put(AuditUrls.AUTO_LOGOUT, AuditTypes.AUDIT_AUTO_LOG_OUT);
		TYPES.put(AuditUrls.SAVE_ACTIVITY_FORM, AuditTypes.AUDIT_SAVE_ACTIVITY);
		// Two URLs share one type, so their audits cannot be told apart by type.
		TYPES.put(AuditUrls.FORM_SAVE, AuditTypes.AUDIT_SAVE_ACTIVITY);
		TYPES.put(AuditUrls.PROCESS_FLOW_ACCEPT_ACTIVITY, AuditTypes.AUDIT_ACCEPT_ACTIVITY);
		TYPES.put(AuditUrls.PROCESS_ACTIVITY, AuditTypes.AUDIT_OPEN_ACTIVITY);
		TYPES.put(AuditUrls.ADVANCE_PROCESS_SEARCH, AuditTypes.AUDIT_SEARCH_PROCESSES);
		TYPES.put(AuditUrls.SEARCH_DOC_CLASSES, AuditTypes.AUDIT_SEARCH_DOCCLASS);
		TYPES.put(AuditUrls.SEARCH_LINKS, AuditTypes.AUDIT_SEARCH_LINK);
		TYPES.put(AuditUrls.IMPORT_LDAP_USER, AuditTypes.AUDIT_IMPORT_USER_FROM_LDAP);
		TYPES.put(AuditUrls.CHANGE_USER, AuditTypes.AUDIT_UPDATE_USER);
		TYPES.put(AuditUrls.DELETE_FLAT_SYSTEM_PROTECTION, AuditTypes.AUDIT_DELETE_SYSTEM_PROTECTION);
		TYPES.put(AuditUrls.CHANGE_POSITION, AuditTypes.AUDIT_UPDATE_POSITION);
		TYPES.put(AuditUrls.CHANGE_ORG_UNIT, AuditTypes.AUDIT_UPDATE_ORG_UNIT);
		TYPES.put(AuditUrls.ADD_DOC_CLASS, AuditTypes.AUDIT_ADD_DOCCLASS);
		TYPES.put(AuditUrls.CHANGE_DOC_CLASS, AuditTypes.AUDIT_UPDATE_DOCCLASS);
		TYPES.put(AuditUrls.DELETE_DOC_CLASS, AuditTypes.AUDIT_DELETE_DOCCLASS);
		TYPES.put(AuditUrls.CHANGE_LINK, AuditTypes.AUDIT_UPDATE_LINK);
		TYPES.put(AuditUrls.ADD_DOMAIN, AuditTypes.AUDIT_ADD_LDAP_SERVER);
		TYPES.put(AuditUrls.CHANGE_DOMAIN, AuditTypes.AUDIT_UPDATE_LDAP_SERVER);
		TYPES.put(AuditUrls.DELETE_DOMAIN, AuditTypes.AUDIT_DELETE_LDAP_SERVER);
		TYPES.put(AuditUrls.UPLOAD_FILE, AuditTypes.AUDIT_UPLOAD_FILE_FROM_ARCHIVE);
		TYPES.put(AuditUrls.DOCUMENTS_UPLOAD, AuditTypes.AUDIT_UPLOAD_FILE_FROM_PROCESS);
		TYPES.put(AuditUrls.CHANGE_NOTIFICATION, AuditTypes.AUDIT_EDIT_NOTIFICATION);
		TYPES.put(AuditUrls.CHANGE_DOC_CLASS_INDEX, AuditTypes.AUDIT_UPDATE_DOC_CLASS_INDEX);
		TYPES.put(AuditUrls.CHANGE_DOC_CLASS_ACTION, AuditTypes.AUDIT_EDIT_DOC_CLASS_ACTION);
		TYPES.put(AuditUrls.CHANGE_DOCUMENT_INDEXES, AuditTypes.AUDIT_EDIT_DOCUMENT_INDEXES);
		TYPES.put(AuditUrls.CHANGE_DOCUMENT_VIEW, AuditTypes.AUDIT_EDIT_DOCUMENT_VIEW);
		TYPES.put(AuditUrls.SAVE_PROCESS_SETTING, AuditTypes.AUDIT_SAVE_PROCESS_SETTINGS);
		TYPES.put(AuditUrls.CHANGE_DOC_CLASS_PROTECTION, AuditTypes.AUDIT_EDIT_DOC_CLASS_PROTECTION);
		TYPES.put(AuditUrls.CHANGE_LINK_INDEX, AuditTypes.AUDIT_EDIT_LINK_INDEX);
		TYPES.put(AuditUrls.CHANGE_LINK_PROTECTION, AuditTypes.AUDIT_EDIT_LINK_PROTECTION);
		TYPES.put(AuditUrls.ADD_REPORT, AuditTypes.AUDIT_ADD_VIEW_REPORT);
		TYPES.put(AuditUrls.RUN_REPORT, AuditTypes.AUDIT_RUN_VIEW_REPORT);
		TYPES.put(AuditUrls.RUN_REPORT_SQL, AuditTypes.AUDIT_RUN_SQL_QUERY_REPORT);
	}

	@Override
	public Audit createAudit(HttpServletRequest request, AuditUrls auditUrl) {
		AuditTypes type = getAuditType(request, auditUrl);
		// Returning before getUserId keeps requests that are not audited from touching the
		// session.
		if (type == null) {
			return null;
		}
		// The type goes along because at sign-in the user comes from a parameter rather than the
		// session.
		Audit audit = new Audit(getUserId(request, type), type);
		// A missing remote address is stored as an empty string, not null.
		audit.setIpAddress(request.getRemoteAddr() != null ? request.getRemoteAddr() : "");
		audit.setThreadId(String.valueOf(Thread.currentThread().getId()));
		return audit;
	}

	/** The audit type of the request, or null when it is not audited. */
	AuditTypes getAuditType(HttpServletRequest request, AuditUrls auditUrl) {
		// Checked before the switch, because switching on a null enum throws NullPointerException.
		if (auditUrl == null || auditUrl == AuditUrls.UNKNOWN) {
			return null;
		}
		// Each case returns at once; only URLs without a case reach the map lookup below.
		switch (auditUrl) {
		case PACKAGE_MANAGEMENT:
			// Case is ignored, so actionType=UpdatePackage gives AUDIT_UPDATE_PACKAGE; a missing
			// parameter or any other value gives null and the call is not audited.
			return byParameter(request.getParameter("actionType"), "loadPackage", AuditTypes.AUDIT_LOAD_PACKAGE,
					"updatePackage", AuditTypes.AUDIT_UPDATE_PACKAGE, "closePackage", AuditTypes.AUDIT_CLOSE_PACKAGE,
					"clearPackage", AuditTypes.AUDIT_CLEAR_PACKAGE);
		case MANAGE_SCHEDULED_TASK:
			return byParameter(request.getParameter("action"), "update", AuditTypes.AUDIT_UPDATE_SCHEDULED_TASK,
					"remove", AuditTypes.AUDIT_DELETE_SCHEDULED_TASK, "execute", AuditTypes.AUDIT_RUN_SCHEDULED_TASK,
					"cancel", AuditTypes.AUDIT_STOP_SCHEDULED_TASK);
		case ADD_SCHEDULED_TASK:
			// Only a POST is audited; GET or any other method gives null.
			return byParameter(request.getMethod(), "POST", AuditTypes.AUDIT_ADD_SCHEDULED_TASK);
		case CALENDAR_RESOURCE:
			// A GET gets no audit, and PATCH is the only update method matched, so a PUT is not
			// audited either.
			return byParameter(request.getMethod(), "POST", AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE,
					"PATCH", AuditTypes.AUDIT_UPDATE_CALENDAR_RESOURCE, "DELETE", AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE);
		case CALENDAR_RESOURCE_GROUP:
			return byParameter(request.getMethod(), "POST", AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE_GROUP,
					"PATCH", AuditTypes.AUDIT_UPDATE_CALENDAR_RESOURCE_GROUP, "DELETE", AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE_GROUP);
		case CALENDAR_RESOURCE_SHARE:
			return byParameter(request.getMethod(), "POST", AuditTypes.AUDIT_CREATE_CALENDAR_RESOURCE_SHARE,
					"DELETE", AuditTypes.AUDIT_DELETE_CALENDAR_RESOURCE_SHARE);
		case USER_CALENDAR_SHARE:
			return byParameter(request.getMethod(), "POST", AuditTypes.AUDIT_ADD_USER_CALENDAR_SHARE,
					"DELETE", AuditTypes.AUDIT_DELETE_USER_CALENDAR_SHARE);
		case PROCESS_CALENDAR_SHARE:
			return byParameter(request.getMethod(), "POST", AuditTypes.AUDIT_ADD_PROCESS_CALENDAR_SHARE,
					"DELETE", AuditTypes.AUDIT_DELETE_PROCESS_CALENDAR_SHARE);
		case DELETE_PLUGIN:
			return byParameter(request.getMethod(), "DELETE", AuditTypes.AUDIT_DELETE_PLUGIN);
		case CHANGE_PASSWORD:
			// Only whether "change" is present counts: "change=" with an empty value still yields
			// the type, since the value is non-null.
			return request.getParameter("change") != null ? AuditTypes.AUDIT_CHANGE_PASSWORD : null;
		case SHOW_VIEW_SETTINGS:
			return request.getParameter("change") != null ? AuditTypes.AUDIT_UPDATE_USER_SETTINGS : null;
		case USER_NOTIFICATIONS:
			return byParameter(request.getParameter("xaction"), "update", AuditTypes.AUDIT_EDIT_USER_NOTIFICATIONS,
					"destroy", AuditTypes.AUDIT_DELETE_USER_NOTIFICATIONS);
		default:
			break;
		}
		AuditTypes type = TYPES.get(auditUrl);
		// A constant X that is absent from TYPES is looked up as "AUDIT_X", and whatever getByName
		// gives for that name is returned unchanged.
		return type != null ? type : AuditTypes.getByName("AUDIT_" + auditUrl.name());
	}

	/** The type paired with the parameter's value (pairs of value, type); null for other values. */
	private static AuditTypes byParameter(String value, Object... pairs) {
		// Steps by two over value/type pairs; with an odd count the last, unpaired value is
		// ignored. Even slots must hold Strings and odd ones AuditTypes, or the casts throw
		// ClassCastException.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// The constant is the receiver, so a null value (absent parameter) compares false
			// instead of throwing, and the method ends with null.
			if (((String) pairs[i]).equalsIgnoreCase(value)) {
				return (AuditTypes) pairs[i + 1];
			}
		}
		return null;
	}

	/** The signed-in user; at sign-in, the user name the request gives. */
	private static String getUserId(HttpServletRequest request, AuditTypes type) {
		// false keeps auditing from creating a session for a request that has none.
		HttpSession session = request.getSession(false);
		Object user = session != null ? session.getAttribute("username") : null;
		// Only the two sign-in types fall back to the parameter, since before sign-in the session
		// holds no user; any other type with no session user is recorded with an empty id.
		if (user == null && (type == AuditTypes.AUDIT_LOG_IN || type == AuditTypes.AUDIT_AUTO_LOG_IN)) {
			user = request.getParameter("username");
		}
		return user != null ? user.toString() : "";
	}
}
