/*
 * Applies the shared table-column validation in ClientUtils.validateVariableSet only for one
 * invoice kind and company combination. It passes on the parameters it received unchanged.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

@CustomValidator
public class MerchantOrdersTableColumnsValidator implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		
		// Both values are compared ignoring case, so "kooperacja" with symbol "05" also triggers
		// the check.
		String invoiceKind = activityForm.getVariables().get("rodzaj_faktury");
		String companySymbol = activityForm.getVariables().get("symbol_spolki");
		
		// The merchant orders table is validated only for "Kooperacja" invoices of company "05"; a
		// null variable skips the check.
		if("Kooperacja".equalsIgnoreCase(invoiceKind) && "05".equalsIgnoreCase(companySymbol)){
			ClientUtils.validateVariableSet(activityForm, errors, parameters);	
		}
	}
}
