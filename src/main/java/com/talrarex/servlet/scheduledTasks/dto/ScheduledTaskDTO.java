/*
 * Copies a stored scheduled task row into a flat view object through valueOf, converting each of
 * its parameters along with the task's class name. The progress and annotation fields are left
 * null there and set afterwards through their setters, as is the category if it is to be replaced.
 * Only those five fields can change after valueOf.
 */
package com.talrarex.servlet.scheduledTasks.dto;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A scheduled task as the task administration shows it: the stored definition and state, the
 * progress of a running task, and the name, description, category and cancelability that the
 * task's annotation gives (filled by ScheduledTasksUtils.fillTaskAnnotations).
 */
public class ScheduledTaskDTO {

	private Long id;
	private String name;
	private String description;
	private Boolean active;
	private Boolean processing;
	private Boolean saveHistory;
	private String className;
	private String methodName;
	private Date firstRun;
	private Date nextRun;
	private Date lastRun;
	private Long period;
	private String category;
	/**
	 * Stays null until setProgress fills it, since valueOf never sets it.
	 */
	private Double progress;
	private String annotationName;
	private String annotationDesc;
	private Boolean cancelable;
	/**
	 * Starts empty rather than null, so getParameters gives an empty list for a task without
	 * parameters; valueOf appends to it in the order the row yields them.
	 */
	private List<ScheduledTaskParameterDTO> parameters = new ArrayList<ScheduledTaskParameterDTO>();

	public static ScheduledTaskDTO valueOf(ScheduledTasksTable task) {
		ScheduledTaskDTO dto = new ScheduledTaskDTO();
		dto.id = task.getId();
		dto.name = task.getName();
		dto.description = task.getDescription();
		dto.active = task.getIs_active();
		// A null processing flag in the row becomes false, so this field is never null; active and
		// saveHistory are copied as they are and may be null.
		dto.processing = Boolean.TRUE.equals(task.getIs_processing());
		dto.saveHistory = task.getSaveHistory();
		dto.className = task.getClass_name();
		dto.methodName = task.getMethod_name();
		dto.firstRun = task.getFirst_run();
		dto.nextRun = task.getNext_run();
		dto.lastRun = task.getLast_run();
		dto.period = task.getPeriod_miliseconds();
		// A task without a category gets a null category name instead of failing on the missing
		// category.
		dto.category = task.getCategory() == null ? null : task.getCategory().getName();
		// The row's parameter collection may be null; then the list simply stays empty.
		if (task.getScheduled_tasks_parameters() != null) {
			for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
				// The parameter DTO receives the task's class name next to the parameter row
				// itself.
				dto.parameters.add(ScheduledTaskParameterDTO.valueOf(parameter, task.getClass_name()));
			}
		}
		return dto;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Boolean getActive() {
		return active;
	}

	public Boolean getProcessing() {
		return processing;
	}

	public Boolean getSaveHistory() {
		return saveHistory;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public Date getFirstRun() {
		return firstRun;
	}

	public Date getNextRun() {
		return nextRun;
	}

	public Date getLastRun() {
		return lastRun;
	}

	public Long getPeriod() {
		return period;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Double getProgress() {
		return progress;
	}

	public void setProgress(Double progress) {
		this.progress = progress;
	}

	public String getAnnotationName() {
		return annotationName;
	}

	public void setAnnotationName(String annotationName) {
		this.annotationName = annotationName;
	}

	public String getAnnotationDesc() {
		return annotationDesc;
	}

	public void setAnnotationDesc(String annotationDesc) {
		this.annotationDesc = annotationDesc;
	}

	public Boolean getCancelable() {
		return cancelable;
	}

	public void setCancelable(Boolean cancelable) {
		this.cancelable = cancelable;
	}

	public List<ScheduledTaskParameterDTO> getParameters() {
		return parameters;
	}
}
