package com.talrarex.util.extension;

/**
 * Login and password of a platform user, sent as the first argument of every call of the SAP
 * Content Server web service; SAPContentServerServiceRestrictionHandler checks them before the call
 * runs.
 */
public class SAPContentServerServiceCredentials {
	private String username;
	private String password;

	public SAPContentServerServiceCredentials() {
	}

	public SAPContentServerServiceCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
