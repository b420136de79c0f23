package com.valdador.pwfl.workflow.form;

import lombok.AllArgsConstructor;
import lombok.Data;

/** An event of a form table (its grid, store or selection) and the script function that handles it. */
@Data
@AllArgsConstructor
public class TableEvent {
	private String eventName;
	private String functionName;
}
