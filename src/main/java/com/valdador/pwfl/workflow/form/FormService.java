package com.valdador.pwfl.workflow.form;

/** Builds the form of a task from its process definition. */
public interface FormService {

	/** The form of the activity activityId of the process processId. */
	Form getForm(String processId, String activityId);
}
