package com.valdador.pwfl.form.util;

import com.talrarex.database.DBManagement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Helpers of the form controllers: the logged-in user as the session holds it, and the process
 * setting that asks for the password when an activity is accepted.
 */
public final class FormUtils {

	private static final Logger log = Logger.getLogger(FormUtils.class);

	/** Session attribute holding the logged-in user's login. */
	public static final String USERNAME_ATTRIBUTE = "username";

	/** Session attribute holding the logged-in user's password. */
	public static final String PASSWORD_ATTRIBUTE = "password";

	/** Process setting (DBManagement process data) that asks for the password on acceptance. */
	public static final String ACCEPT_TASK_WITH_PASSWORD = "acceptTaskWithPassword";

	private FormUtils() {
	}

	/** The logged-in user's login, or null without a session. */
	public static String getUserIdFromSession(HttpServletRequest request) {
		return getSessionAttribute(request, USERNAME_ATTRIBUTE);
	}

	/** The logged-in user's password, or null without a session. */
	public static String getUserPasswordFromSession(HttpServletRequest request) {
		return getSessionAttribute(request, PASSWORD_ATTRIBUTE);
	}

	private static String getSessionAttribute(HttpServletRequest request, String name) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		Object value = session.getAttribute(name);
		return value == null ? null : value.toString();
	}

	/** True when the process definition's settings ask for the password to accept its activities. */
	public static boolean shouldAcceptTaskWithPassword(String processDefId) {
		try {
			String value = new DBManagement().GetProcessData(processDefId, "", ACCEPT_TASK_WITH_PASSWORD);
			return "true".equalsIgnoreCase(value);
		} catch (Exception e) {
			log.error("Nie można odczytać ustawienia " + ACCEPT_TASK_WITH_PASSWORD + " procesu " + processDefId, e);
			throw new IllegalStateException("Nie można odczytać ustawienia " + ACCEPT_TASK_WITH_PASSWORD + " procesu " + processDefId, e);
		}
	}
}
