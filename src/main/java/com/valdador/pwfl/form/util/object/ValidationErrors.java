package com.valdador.pwfl.form.util.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What form validators found: errors of the whole form, of one field, or of one cell of a
 * table (variable set), and confirmations the user must agree to before the activity is
 * accepted. Only errors stop the acceptance.
 */
public class ValidationErrors {

	/** An error of one cell of a table: the table's id, the row (from 0) and the column's id. */
	public static class VariableSetFieldError {
		private final String variableSetId;
		private final int row;
		private final String fieldId;
		private final String message;

		public VariableSetFieldError(String variableSetId, int row, String fieldId, String message) {
			this.variableSetId = variableSetId;
			this.row = row;
			this.fieldId = fieldId;
			this.message = message;
		}

		public String getVariableSetId() {
			return variableSetId;
		}

		public int getRow() {
			return row;
		}

		public String getFieldId() {
			return fieldId;
		}

		public String getMessage() {
			return message;
		}
	}

	private final List<String> globalErrors = new ArrayList<String>();
	private final Map<String, List<String>> formFieldErrors = new LinkedHashMap<String, List<String>>();
	private final List<VariableSetFieldError> variableSetFieldErrors = new ArrayList<VariableSetFieldError>();
	private final List<String> confirmations = new ArrayList<String>();

	public void addGlobalError(String message) {
		globalErrors.add(message);
	}

	public void addFormFieldError(String fieldId, String message) {
		List<String> list = formFieldErrors.get(fieldId);
		if (list == null) {
			list = new ArrayList<String>();
			formFieldErrors.put(fieldId, list);
		}
		list.add(message);
	}

	public void addVariableSetFieldError(String variableSetId, int row, String fieldId, String message) {
		variableSetFieldErrors.add(new VariableSetFieldError(variableSetId, row, fieldId, message));
	}

	/** A table given by its number. */
	public void addVariableSetFieldError(int variableSetId, int row, String fieldId, String message) {
		addVariableSetFieldError(String.valueOf(variableSetId), row, fieldId, message);
	}

	public void addConfirmation(String message) {
		confirmations.add(message);
	}

	/** True when any error (not a confirmation) was added. */
	public boolean hasErrors() {
		return !globalErrors.isEmpty() || !formFieldErrors.isEmpty() || !variableSetFieldErrors.isEmpty();
	}

	public boolean hasConfirmations() {
		return !confirmations.isEmpty();
	}

	public List<String> getGlobalErrors() {
		return globalErrors;
	}

	public Map<String, List<String>> getFormFieldErrors() {
		return formFieldErrors;
	}

	public List<VariableSetFieldError> getVariableSetFieldErrors() {
		return variableSetFieldErrors;
	}

	public List<String> getConfirmations() {
		return confirmations;
	}
}
