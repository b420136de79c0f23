package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a delegation: the user (usernameId) delegating the tasks of a process and participant to another user (delegatedUserName) from a start date to a finish date.
 */
public class UserDelegationForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String usernameId;
	private String delegatedUserName;
	private String processName;
	private String participantName;
	private String startDate;
	private String finishDate;

	public String getUsernameId() {
		return usernameId;
	}

	public void setUsernameId(String usernameId) {
		this.usernameId = usernameId;
	}

	public String getDelegatedUserName() {
		return delegatedUserName;
	}

	public void setDelegatedUserName(String delegatedUserName) {
		this.delegatedUserName = delegatedUserName;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getParticipantName() {
		return participantName;
	}

	public void setParticipantName(String participantName) {
		this.participantName = participantName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(String finishDate) {
		this.finishDate = finishDate;
	}

}
