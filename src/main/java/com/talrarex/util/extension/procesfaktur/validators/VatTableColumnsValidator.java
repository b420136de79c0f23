/*
 * Passes form validation straight to ClientUtils.validateVariableSet, with the parameters declared
 * on the annotation.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

/**
 * These four names are the parameters the framework can supply, and they reach validateVariableSet
 * unchanged through the varargs.
 */
@CustomValidator(parameters = { "tableId", "tableName", "notEmpty", "columns" })
public class VatTableColumnsValidator implements CustomValdadorFormValidator {

	/**
	 * Tworzy nową instancję VatTableColumnsValidator
	 */
	public VatTableColumnsValidator() {
	}

	// Adds nothing of its own: any errors come from the ClientUtils call.
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		ClientUtils.validateVariableSet(activityForm, errors, parameters);
	}
}
