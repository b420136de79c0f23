package com.valdador.pwfl.form.util.object;

import com.valdador.pwfl.form.util.object.ValidationErrors.VariableSetFieldError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** Whether the values chosen in a form's lists are among their allowed values; the errors by field otherwise. */
@Data
public class ComboBoxesValidation {
	private boolean success;
	private Map<String, List<String>> errors = new LinkedHashMap<String, List<String>>();
	private List<String> messages = new ArrayList<String>();
	private List<VariableSetFieldError> errorCells = new ArrayList<VariableSetFieldError>();
}
