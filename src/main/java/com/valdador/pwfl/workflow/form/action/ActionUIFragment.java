package com.valdador.pwfl.workflow.form.action;

/** The screen a task's form is built for: it decides which of the form's parts and scripts the view shows. */
public enum ActionUIFragment {
	/** The task's form on the mobile task screen. */
	FORM_MOBILE
}
