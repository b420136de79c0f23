/*
 * Sums the semicolon-separated net and VAT values of a dynamic table and asks the user to confirm,
 * with the fourth parameter's text, when net plus VAT differs from the gross amount on the form.
 */
package com.valdador.client.validators;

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
		Double grossValue = Double.parseDouble(parameters[2].getValue());

		Double netValuesSum = 0.0;
		for (String value : netValues) {
			// Empty entries, such as blank rows or an empty column that splits into one empty
			// string, count as zero instead of failing to parse.
			if (value.isEmpty())
				value = "0";
			netValuesSum += Double.parseDouble(value);
		}

		Double vatValuesSum = 0.0;
		for (String value : vatValues) {
			if (value.isEmpty())
				value = "0";
			vatValuesSum += Double.parseDouble(value);
		}

		Double ultimateSum = netValuesSum + vatValuesSum;

		// The totals are compared exactly with Double.equals, so no rounding tolerance applies.
		if (!ultimateSum.equals(grossValue)) {

			errors.addConfirmation(parameters[3].getValue());

		}

	}

}
