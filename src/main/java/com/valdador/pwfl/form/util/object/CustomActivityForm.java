package com.valdador.pwfl.form.util.object;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;


/**
 * The form of an activity as a validator sees it: which process and activity, who accepts it
 * with which action, and the values of the form's variables by variable id.
 */
public class CustomActivityForm {

	private String packageId;

	private String processDefId;

	private String processId;

	private String activityDefId;

	private String activityId;

	private String actionName;

	private String userId;

	private Locale locale;

	private Map<String, String> variables = new HashMap<String, String>();

	/** Further values of the process (not on the form) that validators may read. */
	private Map<String, Object> processContext = new HashMap<String, Object>();

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}

	public Map<String, Object> getProcessContext() {
		return processContext;
	}

	public void setProcessContext(Map<String, Object> processContext) {
		this.processContext = processContext;
	}

}
