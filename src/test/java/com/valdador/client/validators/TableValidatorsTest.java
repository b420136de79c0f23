/*
 * Calls three invoice table validators directly on forms built by form and checks the
 * ValidationErrors they fill. ValidateSetColumns compares two semicolon-separated columns passed
 * as CustomParameters and reports a global error per bad row. The other two validators read form
 * variables only and report field errors tagged with the dynamic table id and column id.
 */
package com.valdador.client.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/** The invoice form's validators that hold a dynamic table's columns against each other or against the net amount. */
public class TableValidatorsTest {

	/**
	 * Takes alternating variable names and values; an odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value.
	 */
	private static CustomActivityForm form(String... namesAndValues) {
		Map<String, String> variables = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			variables.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		CustomActivityForm form = new CustomActivityForm();
		form.setVariables(variables);
		form.setLocale(Locale.ENGLISH);
		form.setPackageId("sample");
		form.setProcessDefId("sample_process");
		return form;
	}

	@Test
	public void setColumnsReportsEachRowWhereTheColumnsDifferOrOneIsShorter() {
		ValidationErrors errors = new ValidationErrors();
		// Row 1 matches, row 2 differs (b against x) and row 3 is missing from the second column,
		// so errors are reported for rows 2 and 3, counted from 1.
		new ValidateSetColumns().validate(form(), errors, new CustomParameter("kol1", "a;b;c"), new CustomParameter("kol2", "a;x"));
		List<String> global = errors.getGlobalErrors();
		assertEquals(2, global.size());
		assertEquals(true, global.get(0).endsWith("w wierszu 2."));
		assertEquals(true, global.get(1).endsWith("w wierszu 3."));
		ValidationErrors none = new ValidationErrors();
		new ValidateSetColumns().validate(form(), none, new CustomParameter("kol1", "a;b"), new CustomParameter("kol2", "a;b"));
		assertFalse(none.hasErrors());
	}

	@Test
	public void matchingHeaderTableSumsTheCostColumnInCentsAgainstTheNetAmount() {
		ValidationErrors ok = new ValidationErrors();
		// 10,10 plus 0,20 is 1030 cents, and "10,3" is also 1030 cents, so no error; comma and dot
		// are both read as the decimal mark.
		new ValidateMatchingHeaderTable().validate(form("kwota_netto_pln", "10,3", "kwota_czastkowa", "10,10;0,20"), ok);
		assertFalse(ok.hasErrors());
		ValidationErrors short_ = new ValidationErrors();
		// "10.31" is 1031 cents against the same 1030, so one error lands on the kwota_czastkowa
		// column of tabela_kosztow.
		new ValidateMatchingHeaderTable().validate(form("kwota_netto_pln", "10.31", "kwota_czastkowa", "10,10;0,20"), short_);
		assertEquals(1, short_.getVariableSetFieldErrors().size());
		assertEquals("tabela_kosztow", short_.getVariableSetFieldErrors().get(0).getVariableSetId());
		assertEquals("kwota_czastkowa", short_.getVariableSetFieldErrors().get(0).getFieldId());
	}

	@Test
	public void advancesPairingChecksBothTheSettledAdvancesAndTheCostSplit() {
		ValidationErrors errors = new ValidationErrors();
		// The settled advances 60 + 40 equal the net 100, but the cost split 99,99 does not, so
		// only the cost table is flagged.
		new ValidateParowanieZal().validate(form("kwota_netto", "100", "kwota_rozliczana", "60;40", "czastkowa_kwota_netto", "99,99"),
				errors);
		assertEquals(1, errors.getVariableSetFieldErrors().size());
		assertEquals("tabela_kosztow", errors.getVariableSetFieldErrors().get(0).getVariableSetId());
		ValidationErrors both = new ValidationErrors();
		// 60 against 100 and an empty split fail together; the advances table error is listed
		// first.
		new ValidateParowanieZal().validate(form("kwota_netto", "100", "kwota_rozliczana", "60", "czastkowa_kwota_netto", ""), both);
		assertEquals(2, both.getVariableSetFieldErrors().size());
		assertEquals("zaliczki", both.getVariableSetFieldErrors().get(0).getVariableSetId());
	}
}
