package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/** A list of the users that hold a role. */
public class RoleUsers extends FormField {

	public RoleUsers() {
		super("ROLEUSERS");
	}
}
