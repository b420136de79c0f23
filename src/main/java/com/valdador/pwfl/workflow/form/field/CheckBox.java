/*
 * A field of kind CHECKBOX that reads no settings of its own.
 */
package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/** A yes/no field. */
public class CheckBox extends FormField {

	public CheckBox() {
		super("CHECKBOX");
	}
}
