/*
 * Holds the three login values as Struts sets them from request parameters. There are no validate
 * or reset overrides, so all checking of the credentials happens in the code that reads the form.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the login page: user name, password and the domain chosen.
 */
public class LoginForm extends ActionForm {

	/**
	 * A fixed id, since ActionForm is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	private String domainId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}
}
