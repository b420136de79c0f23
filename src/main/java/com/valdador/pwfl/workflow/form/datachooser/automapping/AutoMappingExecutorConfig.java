package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * What the data chooser automappings of a task's tables are applied to: the rows of a table (keyed by
 * variable id), the task they belong to, whether values already in the rows are replaced, the data
 * choosers (by variable id) whose automappings are suspended, and the values of the task's other
 * fields that the data choosers' form criteria read (when none are given, the task's own values).
 */
@Getter
@Setter
public class AutoMappingExecutorConfig {
	private final List<Map<String, Object>> data;
	private final String processId;
	private final String activityId;
	private boolean overrideCurrentGridValues;
	private Set<String> dataChoosersWithSuspendedAutomappings;
	private Map<String, Object> activityContext;

	public AutoMappingExecutorConfig(List<Map<String, Object>> data, String processId, String activityId) {
		this.data = data;
		this.processId = processId;
		this.activityId = activityId;
	}
}
