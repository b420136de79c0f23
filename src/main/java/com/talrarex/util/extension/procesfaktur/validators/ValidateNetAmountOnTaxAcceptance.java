/*
 * Validates an invoice form by checking its header gross amount against sums of table columns held
 * in the form's variables, in two stages. The first stage compares the gross amount with the sum
 * of the net attribution column, the two order-table invoice-value columns and the VAT-amount
 * column. The second stage runs only when the first one passes. It compares the gross amount with
 * the VAT table's net column plus the same VAT sum. Each failing stage adds one global error, so
 * at most one error is added per call.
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
public class ValidateNetAmountOnTaxAcceptance implements CustomValdadorFormValidator {

	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		// Kwota brutto.
		Double grossAmount = Double.valueOf(activityForm.getVariables().get("kwota_brutto"));
		// Suma dekretacji.
		Double attributionNetValueSum = ClientUtils
				.sumValuesFromDTColumn(activityForm.getVariables().get("wartosc_netto_dekret"));
		Double ordersTableValueFromInvoiceSum = ClientUtils
				.sumValuesFromDTColumn(activityForm.getVariables().get("wart_z_fakt_tab_zam"));
		Double merchantOrdersTableValueFromInvoiceSum = ClientUtils
				.sumValuesFromDTColumn(activityForm.getVariables().get("w_net_z_fakt_t_zam_han"));
		Double vatAmountSum = ClientUtils
				.sumValuesFromDTColumn(activityForm.getVariables().get("kwota_vat_tab_vat"));

		// MathFunctions.add is chained pairwise, so the total is ((attribution + orders) +
		// merchant orders) + VAT.
		Double tablesSum = MathFunctions.add(attributionNetValueSum, ordersTableValueFromInvoiceSum);
		tablesSum = MathFunctions.add(tablesSum, merchantOrdersTableValueFromInvoiceSum);
		tablesSum = MathFunctions.add(tablesSum, vatAmountSum);

		// Double.equals compares exact values, so sums that differ only in the last binary digit,
		// such as 0.1 + 0.2 against 0.3, count as a mismatch.
		if (!grossAmount.equals(tablesSum)) {
			errors.addGlobalError(
					"<b> Kwota brutto </b> z nagłowka faktury <b> nie jest zgodna </b> z sumą rozpisanych pozycji.");
		} else {
			// This branch is reached only when the first check matched, so a form that fails both
			// checks reports only the first error.
			Double netAmountVatTableSum = ClientUtils
					.sumValuesFromDTColumn(activityForm.getVariables().get("kwota_netto_tab_vat"));
			// vatAmountSum is reused from the first stage, so both checks rely on the same VAT
			// total.
			tablesSum = MathFunctions.add(netAmountVatTableSum, vatAmountSum);
			if (!(grossAmount.equals(tablesSum))) {
				errors.addGlobalError(
						"<b> Kwota brutto </b> z nagłowka faktury <b> nie jest zgodna </b> z sumą kwot rozpisanych w tabeli: <b> Tabela VAT </b>.");
			}
		}

	}
}
