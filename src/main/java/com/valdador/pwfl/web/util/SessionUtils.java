package com.valdador.pwfl.web.util;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class SessionUtils {

	/**
	 * Throws when called outside a request-bound thread, for example from background jobs.
	 */
	private static RequestAttributes getCurrentRequestAttributes() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes == null) {
			throw new IllegalStateException("Current thread is not bound to HttpRequest");
		}
		
		return attributes;
	}
	
	/**
	 * Returns null when the attribute is absent. The String casts below throw if another type is
	 * stored.
	 */
	public static Object getSessionAttribute(String name) {
		return getCurrentRequestAttributes().getAttribute(name, RequestAttributes.SCOPE_SESSION);
	}
	
	public static String getLoggedUserName() {
		return (String) getSessionAttribute("username");
	}
	
	public static String getLoggedUserPassword() {
		return (String) getSessionAttribute("password");
	}

	/** The logged-in user's name, or "unknown" without one (no session, no user, no request bound to the thread). */
	public static String getLoggedUserNameOrUnknown() {
		try {
			String username = getLoggedUserName();
			return username != null ? username : "unknown";
		} catch (IllegalStateException e) {
			return "unknown";
		}
	}

	/** The session of the request bound to the thread, made when there is none yet. */
	public static HttpSession getCurrentSession() {
		RequestAttributes attributes = getCurrentRequestAttributes();
		if (!(attributes instanceof ServletRequestAttributes)) {
			throw new IllegalStateException("Current thread is not bound to an HttpServletRequest");
		}
		return ((ServletRequestAttributes) attributes).getRequest().getSession();
	}
}
