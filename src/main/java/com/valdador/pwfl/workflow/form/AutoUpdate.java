package com.valdador.pwfl.workflow.form;

import java.util.List;

import lombok.Data;

/**
 * A form's automatic update: when eventType happens on actionSource, the task taskName is run with
 * the values of the dataSource fields and its results go to the destination fields.
 */
@Data
public class AutoUpdate {
	private String actionSource;
	private List<String> dataSource;
	private List<String> destination;
	private String taskName;
	private String eventType;
}
