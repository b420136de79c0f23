package com.valdador.pwfl.workflow.process.util;

import java.util.Map;

/**
 * What a new process is made of: the package and process definition to start, the user who
 * creates it (the engine connects as that user), and the variables to set before it starts.
 * Comes as the JSON body of the create request, or is filled in by the program's tasks.
 */
public class ProcessBuilderDefinition {

	private String packageId;
	private String processDefId;
	private String creator;
	private String creatorPassword;
	/** Process variables set over the defaults before the process starts; may be null. */
	private Map<String, Object> variables;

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

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreatorPassword() {
		return creatorPassword;
	}

	public void setCreatorPassword(String creatorPassword) {
		this.creatorPassword = creatorPassword;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
