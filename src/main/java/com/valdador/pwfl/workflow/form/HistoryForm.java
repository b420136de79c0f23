package com.valdador.pwfl.workflow.form;

import java.util.Map;

import lombok.Getter;

/** The form of a task with the values its variables hold (by variable id), shown read-only in the task's history. */
@Getter
public class HistoryForm {
	private final Form form;
	private final Map<String, Object> values;

	public HistoryForm(Form form, Map<String, Object> values) {
		this.form = form;
		this.values = values;
	}
}
