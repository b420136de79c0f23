package com.valdador.pwfl.workflow.form;

import lombok.Data;

/** A button that accepts the task with an action (the transition it chooses), optionally running a script first. */
@Data
public class AcceptButton {
	private String buttonName;
	private String actionName;
	private String jsAction;
}
