/*
 * Sums the semicolon-joined cells of parameter 0 and compares the total with the number in
 * parameter 1, adding parameter 2 as a global error when they differ. The form's variable map is
 * only logged; all values come from the parameters.
 */
package com.valdador.client.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.math.BigDecimal;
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

		// Parsed without a guard, so an empty form value throws NumberFormatException out of
		// validate.
		Double formValue = Double.parseDouble(parameters[1].getValue());

		// As in the gross check, an empty cell here counts as zero.
		String[] sNetValues = parameters[0].getValue().split(";");
		BigDecimal valuesSum = BigDecimal.ZERO;
		for (String netValue : sNetValues) {
			// The trim means a whitespace-only cell is skipped as well, so "4; ;6" sums to 10.
			if (netValue.trim().isEmpty()) {
				continue;
			}
			valuesSum = valuesSum.add(BigDecimal.valueOf(Double.parseDouble(netValue)));
		}

		// Decimal comparison, so a sum such as 0.1 + 0.2 matches a form value of 0.3.
		if (valuesSum.compareTo(BigDecimal.valueOf(formValue)) != 0) {
			errors.addGlobalError(parameters[2].getValue());
		}

	}

}
