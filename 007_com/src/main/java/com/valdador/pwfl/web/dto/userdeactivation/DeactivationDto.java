/*
 * Mutable holder for one user name, four further user names, and a list of ProcessTypeDto entries,
 * all set and read through plain getters and setters.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import java.util.List;

public class DeactivationDto {
	
	private String userName;
	
	private String delegationUser;
	
	private String viewUser;
	
	private String reportUser;
	
	private String notificationUser;
	
	/**
	 * No default is assigned, so this list stays null until setProcesses is called.
	 */
	private List<ProcessTypeDto> processes;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDelegationUser() {
		return delegationUser;
	}

	public void setDelegationUser(String delegationUser) {
		this.delegationUser = delegationUser;
	}

	public String getViewUser() {
		return viewUser;
	}

	public void setViewUser(String viewUser) {
		this.viewUser = viewUser;
	}

	public String getReportUser() {
		return reportUser;
	}

	public void setReportUser(String reportUser) {
		this.reportUser = reportUser;
	}

	public String getNotificationUser() {
		return notificationUser;
	}

	public void setNotificationUser(String notificationUser) {
		this.notificationUser = notificationUser;
	}

	public List<ProcessTypeDto> getProcesses() {
		return processes;
	}

	public void setProcesses(List<ProcessTypeDto> processes) {
		this.processes = processes;
	}
}
