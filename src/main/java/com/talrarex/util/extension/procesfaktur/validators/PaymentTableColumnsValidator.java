/*
 * Validates the payment table by passing the form, the error collector and the four declared
 * parameters (tableId, tableName, notEmpty, columns) straight to ClientUtils.validateVariableSet.
 * No invoice-kind or activity condition applies.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

@CustomValidator(parameters = { "tableId", "tableName", "notEmpty", "columns" })
public class PaymentTableColumnsValidator implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		ClientUtils.validateVariableSet(activityForm, errors, parameters);		
	}	
}
