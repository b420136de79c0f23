/*
 * Both methods take the task's form from FormService and its variable values from the engine's
 * activity context, then wrap them: buildHistory in a HistoryForm, build in a TaskForm that also
 * carries the caller's user, session, screen, right key, view and source. A null context stops
 * either method with an IllegalStateException, so no form is returned without values.
 */
package com.valdador.pwfl.workflow.form.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.workflow.form.Form;
import com.valdador.pwfl.workflow.form.FormBuilderService;
import com.valdador.pwfl.workflow.form.FormService;
import com.valdador.pwfl.workflow.form.HistoryForm;
import com.valdador.pwfl.workflow.form.TaskForm;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The task's form from its process definition (FormService), filled with the activity's context from the engine. */
@Service
public class FormBuilderServiceImpl implements FormBuilderService {

	@Autowired
	private FormService formService;

	@Override
	public HistoryForm buildHistory(String processId, String activityId) {
		Form form = formService.getForm(processId, activityId);
		Map<String, Object> values = SharkFunctions.getActivityContext(processId, activityId);
		// Only null is rejected; an empty map passes and yields a form whose fields have no
		// values.
		if (values == null) {
			throw new IllegalStateException("Cannot read the variables of activity " + activityId + " of process " + processId);
		}
		return new HistoryForm(form, values);
	}

	@Override
	public TaskForm build(String processId, String activityId, String username, String sessionId,
			ActionUIFragment uiFragment, String processRightKey, Long viewId, String source) {
		// The form is read before the context, so a failure in getForm is thrown before the engine
		// is asked for values.
		Form form = formService.getForm(processId, activityId);
		Map<String, Object> values = SharkFunctions.getActivityContext(processId, activityId);
		if (values == null) {
			throw new IllegalStateException("Cannot read the variables of activity " + activityId + " of process " + processId);
		}
		// Every argument goes into the TaskForm unchanged; none is checked for null here.
		return TaskForm.builder().form(form).values(values).processId(processId).activityId(activityId)
				.username(username).sessionId(sessionId).uiFragment(uiFragment).processRightKey(processRightKey)
				.viewId(viewId).source(source).build();
	}
}
