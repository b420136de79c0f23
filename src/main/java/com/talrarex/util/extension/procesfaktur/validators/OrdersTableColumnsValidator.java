/*
 * Runs the shared table-column validation from ClientUtils.validateVariableSet only for invoices
 * whose kind is "Magazynowa" or "Narzuty do zamówień", compared ignoring case.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

@CustomValidator(parameters = { "tableId", "tableName", "notEmpty", "columns" })
public class OrdersTableColumnsValidator implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {

		// The invoice kind is dereferenced directly, so the rodzaj_faktury variable must be
		// present on the form.
		String invoiceKind = activityForm.getVariables().get("rodzaj_faktury");
		
		if(invoiceKind.equalsIgnoreCase("Magazynowa") || invoiceKind.equalsIgnoreCase("Narzuty do zamówień")){
			ClientUtils.validateVariableSet(activityForm, errors, parameters);	
		}
	}
}
