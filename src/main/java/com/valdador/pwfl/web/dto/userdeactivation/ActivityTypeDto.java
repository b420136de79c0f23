package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.workflow.activity.ActivityType;

import java.util.List;

/**
 * One activity of a process in the deactivation form: whether the user being deactivated is
 * assigned to it, and to whom (user names, or group names when {@code group}) it is handed over.
 */
public class ActivityTypeDto {

	private String name;

	private String activityDefId;

	private boolean assigned;

	private boolean group;

	private List<String> assignments;

	public ActivityTypeDto() {
	}

	public ActivityTypeDto(ActivityType activityType, boolean assigned) {
		this.name = activityType.getName();
		this.activityDefId = activityType.getActivityDefId();
		this.assigned = assigned;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public boolean isAssigned() {
		return assigned;
	}

	public void setAssigned(boolean assigned) {
		this.assigned = assigned;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	public List<String> getAssignments() {
		return assignments;
	}

	public void setAssignments(List<String> assignments) {
		this.assignments = assignments;
	}
}
