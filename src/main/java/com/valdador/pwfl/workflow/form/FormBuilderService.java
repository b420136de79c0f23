package com.valdador.pwfl.workflow.form;

import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

/** Builds the forms that the task screens show. */
public interface FormBuilderService {

	/**
	 * The form of the activity activityId of the process processId as its history shows it: the fields and
	 * tables that the process definition puts on the activity's form, with the values the activity holds.
	 */
	HistoryForm buildHistory(String processId, String activityId);

	/**
	 * The form of the activity activityId of the process processId as the user opens it to do it on the given screen:
	 * the fields and tables that the process definition puts on the activity's form, with the values the activity
	 * holds now.
	 */
	TaskForm build(String processId, String activityId, String username, String sessionId,
			ActionUIFragment uiFragment, String processRightKey, Long viewId,
			String source);
}
