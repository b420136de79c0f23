package com.valdador.pwfl.form.util.object;

import com.valdador.pwfl.form.util.object.ValidationErrors.VariableSetFieldError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The outcome of accepting a task from its form: on success the page to go to next; otherwise the
 * errors by field, the form's messages and the table cells in error. auditSuccess tells the audit
 * whether the task was accepted.
 */
@Data
public class ActivityAcceptance {
	private boolean success;
	private Boolean auditSuccess = Boolean.FALSE;
	private String forwardUrl;
	private List<String> confirmations = new ArrayList<String>();
	private Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();
	private List<String> messages = new ArrayList<String>();
	private List<String> callbackValidators = new ArrayList<String>();
	private List<VariableSetFieldError> errorCells = new ArrayList<VariableSetFieldError>();
}
