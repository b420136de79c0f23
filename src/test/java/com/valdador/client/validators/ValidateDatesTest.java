/*
 * Checks ValidateDates with a null form, so the validator works from its parameters only. The
 * parameters are the date values, the comparison date, the condition and the table name. One test
 * flags a table row and the other flags a single field.
 */
package com.valdador.client.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

import java.util.Locale;

import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;

public class ValidateDatesTest {

	@Test
	public void aTableRowMeetingTheConditionGetsItsRowAndTheSecondDate() {
		LocaleContextHolder.setLocale(Locale.ENGLISH);
		ValidationErrors errors = new ValidationErrors();
		// The empty middle row is skipped. Only 2026-03-01 is later than the limit, at row index
		// 2.
		new ValidateDates().validate(null, errors, new CustomParameter("delivery", "2026-01-10;;2026-03-01"),
				new CustomParameter("limit", "2026-02-01"), new CustomParameter("cond", ">"),
				new CustomParameter("tab", "pr_table"));
		assertEquals(1, errors.getVariableSetFieldErrors().size());
		ValidationErrors.VariableSetFieldError e = errors.getVariableSetFieldErrors().get(0);
		// getRow counts from 0, while the message's "Row 3" counts from 1.
		assertEquals(2, e.getRow());
		assertEquals("delivery", e.getFieldId());
		assertEquals("Row 3: The date must not be later than 2026-02-01.", e.getMessage());
	}

	@Test
	public void aSingleDateBeforeTodayWithLessThanTodayIsReportedOnItsField() {
		LocaleContextHolder.setLocale(Locale.ENGLISH);
		ValidationErrors errors = new ValidationErrors();
		// "now" compares with today, and tab "NULL" selects a single field, so the error goes
		// under the start field's id.
		new ValidateDates().validate(null, errors, new CustomParameter("start", "2000-01-01"),
				new CustomParameter("x", "now"), new CustomParameter("cond", "<"), new CustomParameter("tab", "NULL"));
		assertTrue(errors.getFormFieldErrors().get("start").get(0).endsWith("earlier than today."));
	}
}
