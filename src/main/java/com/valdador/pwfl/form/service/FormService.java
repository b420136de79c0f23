package com.valdador.pwfl.form.service;

import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.form.util.object.ComboBoxesValidation;

import java.util.Locale;
import java.util.Map;

/** What a task's form does with what the user entered: save it, accept the task, check its lists. */
public interface FormService {

	/** Writes the form's values into the process; false when they could not be written. */
	boolean save(String processId, String activityId, String userId, Map<String, String[]> parameters, Locale locale);

	/** Checks the form's values, writes them and accepts the task with the action; redirect is the page to go to next. */
	ActivityAcceptance accept(String processId, String activityId, String actionName, String userId, String userPassword,
			Map<String, String[]> parameters, boolean skipConfirmations, Locale locale, String redirect);

	/**
	 * Checks the form's values against a process definition that is not loaded (the XPDL text, as the
	 * designer's preview sends it) without running anything.
	 */
	ActivityAcceptance acceptPreview(String contextMap, String xpdl, String processDefId, String activityDefId, String actionName,
			String userId, String userPassword, Map<String, String[]> parameters, boolean skipConfirmations, Locale locale);

	/** Checks that the values chosen in the form's lists are allowed; with checkForm also the required fields. */
	ComboBoxesValidation validateComboBoxes(String processId, String activityId, String userId, Map<String, String[]> parameters,
			boolean checkForm, Locale locale);
}
