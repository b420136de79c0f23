/*
 * Runs ValidateNetSum on a one-variable form and checks that the semicolon-separated net values
 * must add up to the form total, with a mismatch reported as a global error carrying the message
 * parameter.
 */
package com.valdador.client.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

import java.util.Collections;

import org.junit.Test;

/** The form validator that checks a table's net values against the form's total. */
public class ValidateNetSumTest {

	/**
	 * The table text is both the form variable netto and the first parameter; suma carries the
	 * total, and msg is the text reported on a mismatch.
	 */
	private ValidationErrors validate(String tableValues, String formValue) {
		CustomActivityForm form = new CustomActivityForm();
		form.setVariables(Collections.singletonMap("netto", tableValues));
		ValidationErrors errors = new ValidationErrors();
		new ValidateNetSum().validate(form, errors, new CustomParameter("netto", tableValues),
				new CustomParameter("suma", formValue), new CustomParameter("msg", "Suma netto się nie zgadza"));
		return errors;
	}

	@Test
	public void matchingSumPasses() {
		assertFalse(validate("10.5;4.5", "15").hasErrors());
	}

	@Test
	public void decimalRowsAndAnEmptyCellAddUpToTheFormValue() {
		// In binary doubles 0.1 + 0.2 is not exactly 0.3, so this passes only if the sum is
		// compared without that rounding error. The empty middle cell adds nothing.
		assertFalse(validate("0.1;;0.2", "0.3").hasErrors());
	}

	@Test
	public void differentSumIsAGlobalErrorWithTheConfiguredMessage() {
		ValidationErrors errors = validate("10.5;4.5", "16");
		assertTrue(errors.hasErrors());
		assertEquals(Collections.singletonList("Suma netto się nie zgadza"), errors.getGlobalErrors());
	}
}
