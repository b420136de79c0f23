/*
 * A field of kind DATE that reads no settings of its own.
 */
package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/** A date field. */
public class DateField extends FormField {

	public DateField() {
		super("DATE");
	}
}
