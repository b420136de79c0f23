package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

import lombok.Getter;

/**
 * A choice among the users of the system. Made from the variable's SUBTYPE it is the field's own
 * kind (subtype true); made from its VALUES it lists users as the values of another kind.
 */
@Getter
public class UserList extends FormField {
	private final boolean subtype;

	public UserList() {
		this(false);
	}

	public UserList(boolean subtype) {
		super("USERLIST");
		this.subtype = subtype;
	}
}
