package com.valdador.pwfl.workflow.form.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.workflow.form.Form;
import com.valdador.pwfl.workflow.form.FormBuilderService;
import com.valdador.pwfl.workflow.form.FormService;
import com.valdador.pwfl.workflow.form.HistoryForm;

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
		if (values == null) {
			throw new IllegalStateException("Cannot read the variables of activity " + activityId + " of process " + processId);
		}
		return new HistoryForm(form, values);
	}
}
