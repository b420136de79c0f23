/*
 * Sums the semicolon-separated values of a table column and adds the third parameter's text as a
 * global error when the sum is not exactly equal to the amount on the form.
 */
package com.valdador.client.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja sumy wartości netto w tabeli dynamicznej na podstawie kwoty na formularzu.", parameters = {
		"Zmienna sumowana w tabeli", "Zmienna na formularzu", "Komunikat" })
public class ValidateNetSum implements CustomValdadorFormValidator {
	public static Logger log = Logger.getLogger(ValidateNetSum.class);

	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors errors,
			CustomParameter... parameters) {
		Map<String, String> activityVariables = customActivityForm.getVariables();
		log.debug("***************" + activityVariables);

		Double formValue = Double.parseDouble(parameters[1].getValue());

		String[] sNetValues = parameters[0].getValue().split(";");
		Double valuesSum = 0.0;
		// Each entry is parsed as it stands, so a blank or non-numeric entry throws
		// NumberFormatException out of validate, because nothing here catches it.
		for (String netValue : sNetValues) {
			valuesSum += Double.parseDouble(netValue);
		}

		// Double.equals needs an exact match; for example, the values 10.5 and 4.5 sum to 15.0 and
		// pass against a form value of 15.
		if (!valuesSum.equals(formValue)) {
			errors.addGlobalError(parameters[2].getValue());
		}

	}

}
