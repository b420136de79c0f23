package com.talrarex.database.scheduledTasks;

import java.util.Date;

/**
 * One run of a scheduled task whose history is kept: when it started and finished, whether it
 * succeeded and what it returned (or the stack trace of its error).
 */
public class ScheduledTaskHistory {

	private Long id;
	private ScheduledTasksTable task;
	private Date startDate;
	private Date finishDate;
	private Boolean success;
	private String result;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ScheduledTasksTable getTask() {
		return task;
	}

	public void setTask(ScheduledTasksTable task) {
		this.task = task;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
