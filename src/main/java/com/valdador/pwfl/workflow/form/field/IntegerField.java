package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/** A whole-number field (a Long variable). */
public class IntegerField extends FormField {

	public IntegerField() {
		super("INTEGER");
	}
}
