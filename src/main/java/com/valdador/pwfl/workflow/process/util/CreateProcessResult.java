package com.valdador.pwfl.workflow.process.util;

/**
 * The answer to creating a process: the new process's id and, when the process gave its creator
 * an activity at once, that activity's id (the page the creator goes on to), else null.
 */
public class CreateProcessResult {

	private String processId;
	private String activityId;

	public CreateProcessResult() {
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
}
