package com.valdador.pwfl.form.web.result;

import com.valdador.pwfl.form.util.object.ValidationErrors.VariableSetFieldError;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** The answer to checking a form's lists (see ComboBoxesValidation). */
@Data
public class ComboBoxesValidationResult {
	private boolean success;
	private Map<String, List<String>> errors;
	private List<String> messages;
	private List<VariableSetFieldError> errorCells;
}
