package com.valdador.pwfl.workflow.form;

import com.valdador.pwfl.workflow.activity.ActivityDefinition;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.List;

import lombok.Data;

/** The form of a task: its definitions, its fields and tables in order, its buttons and auto updates. */
@Data
public class Form {
	private ActivityDefinition activityDefinition;
	private ProcessDefinition processDefinition;
	private List<FormElement> elements;
	private List<AcceptButton> buttons;
	private List<AutoUpdate> autoUpdates;
}
