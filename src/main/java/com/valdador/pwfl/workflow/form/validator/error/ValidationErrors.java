package com.valdador.pwfl.workflow.form.validator.error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages a form validator component adds while it validates an activity's form; the form
 * is accepted only when none was added.
 */
public class ValidationErrors {

	private final List<String> errors = new ArrayList<String>();

	/** Adds a message shown to the user. */
	public void add(String message) {
		errors.add(message);
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	/** The messages in the order they were added. */
	public List<String> getErrors() {
		return Collections.unmodifiableList(errors);
	}
}
