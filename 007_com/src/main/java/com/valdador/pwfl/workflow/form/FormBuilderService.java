package com.valdador.pwfl.workflow.form;

/** Builds the forms that the task screens show. */
public interface FormBuilderService {

	/**
	 * The form of the activity activityId of the process processId as its history shows it: the fields and
	 * tables that the process definition puts on the activity's form, with the values the activity holds.
	 */
	HistoryForm buildHistory(String processId, String activityId);
}
