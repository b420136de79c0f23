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
}
