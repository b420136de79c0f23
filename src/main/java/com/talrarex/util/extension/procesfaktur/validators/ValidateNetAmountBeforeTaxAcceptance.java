/*
 * Checks that the header net amount equals the sum of the net values spread over the attribution,
 * orders and merchant orders tables. Each column is totalled by ClientUtils.sumValuesFromDTColumn
 * and the totals are combined with MathFunctions.add. Nothing is checked when errors are already
 * present, so the comparison runs only on forms that passed earlier validators.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.valdador.cuf.math.MathFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

@CustomValidator
public class ValidateNetAmountBeforeTaxAcceptance implements CustomValdadorFormValidator {
	
	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		
		if(errors.hasErrors())
			return;

		// kwota_netto must hold text that Double.valueOf can parse, otherwise it throws.
		Double netAmount = 							Double.valueOf(activityForm.getVariables().get("kwota_netto"));
		Double attributionNetValueSum = 			ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("wartosc_netto_dekret"));
		Double ordersTableValueFromInvoiceSum = 	ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("wart_z_fakt_tab_zam"));
		Double merchantOrdersTableValueFromInvoiceSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("w_net_z_fakt_t_zam_han"));
		
		Double tablesSum = MathFunctions.add(attributionNetValueSum, ordersTableValueFromInvoiceSum);
		tablesSum = MathFunctions.add(tablesSum, merchantOrdersTableValueFromInvoiceSum);
		
		// Double.equals compares exact values, so the header amount must match the computed total
		// exactly. For example, 100.0 against 100.0 passes, while any difference, however small,
		// adds the error.
		if(!netAmount.equals(tablesSum))
			errors.addGlobalError("<b> Kwota netto </b> z nagłowka faktury <b> nie jest zgodna </b> z sumą rozpisanych pozycji.");		
	}	
}
