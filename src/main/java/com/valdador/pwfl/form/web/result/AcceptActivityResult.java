package com.valdador.pwfl.form.web.result;

import com.valdador.pwfl.form.util.object.ValidationErrors.VariableSetFieldError;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** The answer to accepting a task from its form (see ActivityAcceptance); resetPassword asks the form to clear the password it sent. */
@Data
public class AcceptActivityResult {
	private boolean success;
	private boolean resetPassword;
	private String forwardUrl;
	private List<String> confirmations;
	private Map<String, List<String>> errors;
	private List<String> messages;
	private List<String> callbackValidators;
	private List<VariableSetFieldError> errorCells;
}
