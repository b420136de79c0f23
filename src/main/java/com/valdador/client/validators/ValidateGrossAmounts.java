/*
 * Checks that the sum of the net column plus the sum of the VAT column equals the gross amount on
 * the form. Parameters 0 and 1 hold semicolon-joined cell values and parameter 2 holds the gross
 * amount. On a mismatch, parameter 3 is passed to addConfirmation rather than reported as an
 * error.
 */
package com.valdador.client.validators;

import java.math.BigDecimal;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

@CustomValidator(description = "Walidacja sumy wartości vat z wartością netto w tabeli dynamicznej na podstawie kwoty brutto na formularzu.", parameters = {
		"Zmienna z kwotą netto", "Zmienna z wartością VAT", "Zmienna z kwotą brutto na formularzu", "Komunikat" })
public class ValidateGrossAmounts implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors errors,
			CustomParameter... parameters) {

		String[] netValues = parameters[0].getValue().split(";");
		String[] vatValues = parameters[1].getValue().split(";");
		// A blank or non-numeric gross value throws NumberFormatException, which this method does
		// not catch.
		BigDecimal grossValue = BigDecimal.valueOf(Double.parseDouble(parameters[2].getValue()));

		BigDecimal netValuesSum = BigDecimal.ZERO;
		for (String value : netValues) {
			// An empty cell counts as zero, so "5;;3" splits into 5, empty and 3 and sums to 8. A
			// whitespace-only cell is not caught here and fails to parse.
			if (value.isEmpty())
				value = "0";
			netValuesSum = netValuesSum.add(BigDecimal.valueOf(Double.parseDouble(value)));
		}

		BigDecimal vatValuesSum = BigDecimal.ZERO;
		for (String value : vatValues) {
			if (value.isEmpty())
				value = "0";
			vatValuesSum = vatValuesSum.add(BigDecimal.valueOf(Double.parseDouble(value)));
		}

		BigDecimal ultimateSum = netValuesSum.add(vatValuesSum);

		// Decimal comparison: 10.1 + 2.2 gives exactly 12.3, and trailing zeros in the scale are
		// ignored.
		if (ultimateSum.compareTo(grossValue) != 0) {

			errors.addConfirmation(parameters[3].getValue());

		}

	}

}
