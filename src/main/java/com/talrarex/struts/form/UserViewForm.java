/*
 * Carries one search view's fields as strings between a Struts page and its action, filled and
 * read through the setters and getters named after each field.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a user's search view: its id, name and description.
 */
public class UserViewForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as text, so an empty or non-numeric id arrives unchanged; no conversion happens here.
	 */
	private String userViewId;
	private String userViewName;
	private String userViewDescr;

	public String getUserViewId() {
		return userViewId;
	}

	public void setUserViewId(String userViewId) {
		this.userViewId = userViewId;
	}

	public String getUserViewName() {
		return userViewName;
	}

	public void setUserViewName(String userViewName) {
		this.userViewName = userViewName;
	}

	public String getUserViewDescr() {
		return userViewDescr;
	}

	public void setUserViewDescr(String userViewDescr) {
		this.userViewDescr = userViewDescr;
	}

}
