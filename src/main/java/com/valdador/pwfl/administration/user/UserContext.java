package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.core.context.ContextNotActiveException;

/**
 * The user on whose behalf the current thread works. A request filter activates it for the time of the
 * request and deactivates it afterwards; code below reads it through {@link #current()}.
 */
public final class UserContext {

	private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

	private final UserInfo userInfo;

	private UserContext(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public static void activate(UserInfo userInfo) {
		CURRENT.set(new UserContext(userInfo));
	}

	public static void deactivate() {
		CURRENT.remove();
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}

	/**
	 * @throws ContextNotActiveException when no user context is bound to this thread
	 */
	public static UserContext current() {
		UserContext context = CURRENT.get();
		if (context == null) {
			throw new ContextNotActiveException("No user context is active on this thread");
		}
		return context;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public User getUser() {
		return userInfo.getUser();
	}
}
