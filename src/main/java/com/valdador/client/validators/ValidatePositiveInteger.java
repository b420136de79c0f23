/*
 * Rejects values that are not greater than zero, either for a single header variable or for each
 * row of a table column. Parameter 2 selects the mode: null or the text "null" means a header
 * field, and anything else is the table id. Parameter 1 is used as a translation key for the
 * message.
 */
package com.valdador.client.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja czy podana wartość liczbowa jest większa od 0. Jeżeli test dot. zmiennej nagłówkowej to 'Id tabeli' = null. Znacznik inRow zastepowany jest wyrazeniem ' in row X' (dot. tabelki)", parameters = {
		"Sprawdzana zmienna", "Komunikat", "Id tabeli"
})
public class ValidatePositiveInteger implements CustomValdadorFormValidator {
	private static Logger log = Logger.getLogger(ValidatePositiveInteger.class);

	@Override
    /**
     * Walidacja czy podana wartość liczbowa jest większa od 0.
     * Jeżeli test dot. zmiennej nagłówkowej to 'Id tabeli' = null. 
     * Znacznik inRow zastepowany jest wyrazeniem ' in row X' (dot. tabelki).
     * 
     */
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
		log.info("ValidatePositiveInteger");

		Translator t = Translators.get("translator_server");

		String value = customParameters[0].getValue();
		String tableId = customParameters[2].getValue();

		if (tableId != null && !tableId.equalsIgnoreCase("null")) {
			// The -1 limit keeps trailing empty cells, so "3;;" yields three rows, and rows 2 and
			// 3 are flagged after being read as zero.
			String[] valueTab = value.split(";", -1);
			for (int i = 0; i < valueTab.length; i++) {
				if (valueTab[i].equals(""))
					valueTab[i] = "0";
				// Fractions are accepted, so 0.5 passes and only values at or below zero fail.
				double longValue = Double.valueOf(valueTab[i]);
				if (longValue <= 0) {
					// The error is attached with the zero-based row index i, while the message
					// argument is the one-based row number i+1.
					validationErrors.addVariableSetFieldError(tableId, i, customParameters[0].getId(),
							t.getMessage(customParameters[1].getValue(), new Object[] { i + 1 }) );
				}

			}
		} else {
			double longValue = (value == null || value.equals("")) ? 0 : Double.valueOf(value);
			if (longValue <= 0) {
				validationErrors.addFormFieldError(customParameters[0].getId(), t.getMessage(customParameters[1].getValue()));
			}
		}
	}
}
