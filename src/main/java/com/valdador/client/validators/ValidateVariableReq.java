/*
 * Adds a field error on the variable in parameter 0 when its value is null, empty or whitespace
 * only. When parameter 1 is present and non-blank, it is used as a translation key for the
 * message; otherwise a fixed message naming the variable id is used.
 */
package com.valdador.client.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja wypełnienia zmiennej", parameters = {
		"Nazwa zmiennej", "Komunikat"
})
public class ValidateVariableReq implements CustomValdadorFormValidator {
	private static Logger log = Logger.getLogger(ValidateVariableReq.class);
	
	@Override
    /**
     * Check if a conditions from this validator are completed by user.
     * This validator is responsible for case when the checked variable on the form is empty.
     */
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
			CustomParameter... customParameters) {
		log.info("Validating ValidateVariableReq");
		Translator t = Translators.get("translator_server");

		boolean bResult = false;

		// isNotBlank rejects null, empty and whitespace-only text, so "  " counts as unfilled.
		if (customParameters.length > 0 && StringUtils.isNotBlank(customParameters[0].getValue()))
			bResult = true;

		if(!bResult) {
			String message = "Proszę uzupełnić wartość zmiennej:" + customParameters[0].getId();
			// A blank second parameter falls back to the default message rather than translating
			// an empty key.
			if (customParameters.length > 1 && StringUtils.isNotBlank(customParameters[1].getValue()))
				message = t.getMessage(customParameters[1].getValue());
		
			validationErrors.addFormFieldError(customParameters[0].getId(), message);
		}
	}
}
