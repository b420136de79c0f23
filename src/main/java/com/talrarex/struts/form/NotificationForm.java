package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of an e-mail notification: the process definition and activity it is set for, its name, subject and template path, its condition (type, variable and value), the recipient (type and value) and whether the activity's performer receives it too.
 */
public class NotificationForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String procDefId;
	private String activity;
	private String name;
	private String subject;
	private String path;
	private String condition;
	private String variable;
	private String value;
	private String recipientType;
	private String recipient;
	private boolean recipientPerformer;

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRecipientType() {
		return recipientType;
	}

	public void setRecipientType(String recipientType) {
		this.recipientType = recipientType;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public boolean getRecipientPerformer() {
		return recipientPerformer;
	}

	public void setRecipientPerformer(boolean recipientPerformer) {
		this.recipientPerformer = recipientPerformer;
	}

}
