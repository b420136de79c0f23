package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of assigning user information (informationType, a UserInfoType name) to a variable of a process definition.
 */
public class VariableAssignmentForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String processDefId;
	private String variableName;
	private String informationType;

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getInformationType() {
		return informationType;
	}

	public void setInformationType(String informationType) {
		this.informationType = informationType;
	}

}
