package com.valdador.pwfl.administration.user;

import java.io.Serializable;

/**
 * What the program keeps at hand about a logged-in user: the user record it was built from.
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final User user;

	public UserInfo(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public boolean isAnonymous() {
		return user.isAnonymous();
	}

	public String getFullName() {
		return user.getFullName();
	}

	/** The user has no password of the program's own, so he logs in only through a sign-on provider or his domain. */
	public boolean isOnlySsoLogin() {
		return user.getPassword() == null || user.getPassword().trim().isEmpty();
	}

	/** The user's second login factor settings, as they are now. */
	public UserInfoMfaConfig getUserInfoMfaConfig() {
		return UserInfoMfaConfig.of(user);
	}
}
