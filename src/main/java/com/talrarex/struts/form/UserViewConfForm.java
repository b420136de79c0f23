/*
 * Carries a user's settings as plain strings between a settings page and its Struts action, which
 * fills and reads them through the setters and getters named after each field.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a user's settings: language, page size, template, notifications and e-mails, and the default view with its shown name.
 */
public class UserViewConfForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String language;
	/**
	 * Kept as text like every field here, so a value that is no number reaches the action
	 * unchanged; this form parses and checks nothing.
	 */
	private String pageSize;
	private String template;
	private String notifs;
	private String emails;
	private String defaultView;
	/**
	 * Set apart from defaultView, so setting one leaves the other as it was.
	 */
	private String defaultViewName;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPageSize() {
		return pageSize;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getNotifs() {
		return notifs;
	}

	public void setNotifs(String notifs) {
		this.notifs = notifs;
	}

	public String getEmails() {
		return emails;
	}

	public void setEmails(String emails) {
		this.emails = emails;
	}

	public String getDefaultView() {
		return defaultView;
	}

	public void setDefaultView(String defaultView) {
		this.defaultView = defaultView;
	}

	public String getDefaultViewName() {
		return defaultViewName;
	}

	public void setDefaultViewName(String defaultViewName) {
		this.defaultViewName = defaultViewName;
	}

}
