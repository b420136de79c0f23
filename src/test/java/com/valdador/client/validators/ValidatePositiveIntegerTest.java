/*
 * Checks ValidatePositiveInteger in table mode and single-value mode, with a null form. Flagged
 * table rows get the translated msg key and their row. A separate test checks that the server
 * translator throws on a key it does not know.
 */
package com.valdador.client.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.Translators;

import java.util.Locale;

import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;

public class ValidatePositiveIntegerTest {

	@Test
	public void nonPositiveRowsOfATableGetTheTranslatedMessageWithTheirRow() {
		LocaleContextHolder.setLocale(Locale.ENGLISH);
		ValidationErrors errors = new ValidationErrors();
		// In "3;0;;2" the zero at index 1 and the empty value at index 2 both fail, while 3 and 2
		// pass.
		new ValidatePositiveInteger().validate(null, errors, new CustomParameter("amount", "3;0;;2"),
				new CustomParameter("msg", "invoices_with_mismatch_msg1"), new CustomParameter("tab", "pr_table"));
		assertEquals(2, errors.getVariableSetFieldErrors().size());
		assertEquals(1, errors.getVariableSetFieldErrors().get(0).getRow());
		// The expected text is the English translation of the msg key for the row at index 1.
		assertEquals("Row 2: give an investment order or a cost centre.",
				errors.getVariableSetFieldErrors().get(0).getMessage());
		assertEquals(2, errors.getVariableSetFieldErrors().get(1).getRow());
	}

	@Test
	public void aPositiveSingleValuePasses() {
		ValidationErrors errors = new ValidationErrors();
		// A fractional value counts as positive here. tab "null" selects a single value.
		new ValidatePositiveInteger().validate(null, errors, new CustomParameter("amount", "1.5"),
				new CustomParameter("msg", "x"), new CustomParameter("tab", "null"));
		assertFalse(errors.hasErrors());
	}

	@Test(expected = NoTranslationException.class)
	public void aKeyNoTranslatorKnowsIsReported() {
		// An unknown key throws NoTranslationException instead of coming back as text.
		Translators.get(Translators.SERVER).getMessage("no_such_key_anywhere");
	}
}
