/*
 * Form validator for the invoices-with-mismatch step. It checks that the net value equals the
 * total net value. Then, going row by row over the semicolon-separated table columns passed as
 * parameters, it checks that each row names an investment order or a cost centre. It also checks
 * that a row with an internal order has a cost centre. Errors use translated messages, with row
 * numbers counted from 1.
 */
package com.valdador.client.util.extension.invoicesProcess.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.util.Log;

@CustomValidator(
		description = "Sprawdzanie wymagalnosci pól na etapie Invoices with mismatch",
		parameters = {
				"Table Investment order",
				"Table Cost Centre",
				"Table Internal order",
				"Table VatRate NetAmount",
				"Table Net amount",
				"Table VAT rate",
				"Net value",
				"Total net value"
		})
public class InvoicesWithMismatch_SendToApproval implements CustomValdadorFormValidator{
	
	Translator t = Translators.get("translator_server");

	@Override
	public void validate(CustomActivityForm form, ValidationErrors validationErrors, CustomParameter... customParameters) {
		
		// A limit of -1 keeps trailing empty cells, so "A;;" gives three rows. The other columns
		// are read at the same index i and so need at least as many entries.
		String[] investmentOrder = customParameters[0].getValue().split(";", -1);
		String[] costCentre = customParameters[1].getValue().split(";", -1);
		String[] internalOrder = customParameters[2].getValue().split(";", -1);
		String[] netAmount = customParameters[4].getValue().split(";", -1);
		String[] vatRate = customParameters[5].getValue().split(";", -1);
		// A non-numeric or empty value throws NumberFormatException before any check runs.
		double netValue = Double.valueOf(customParameters[6].getValue());
		double total_net_value = Double.valueOf(customParameters[7].getValue());
		
		Log.debug("Porownanie wartości Net value z Total Net value");
		
		// The comparison is exact on the parsed doubles, so "100" and "100.00" match but 100.001
		// does not.
		if(netValue != total_net_value){
			validationErrors.addFormFieldError("total_net_value",t.getMessage("invoices_with_mismatch_msg4",new Object[]{netValue}));
		}
		
		Map<String, Double> varRate_amount_inTable = new HashMap<>();
		List<String> cc_io = new ArrayList<>();
		
		// An empty column splits into one empty entry, so without this guard row 1 would be
		// reported as missing both fields.
		if(!customParameters[0].getValue().equals("")){
			
			for (int i = 0; i < investmentOrder.length; i++) {
				
				if(investmentOrder[i].equals("") && costCentre[i].equals("")){
					validationErrors.addGlobalError(t.getMessage("invoices_with_mismatch_msg1",new Object[]{i+1}));
				}
				if(!internalOrder[i].equals("") && costCentre[i].equals("")){
					validationErrors.addGlobalError(t.getMessage("invoices_with_mismatch_msg2",new Object[]{i+1}));
				}
				
				String vat = vatRate[i];
				// Normalises the rate key so that "23.00" and "23" add to the same total.
				vat = vat.replace(".00","");
				
				double amount = 0;
				if(netAmount[i] != null && !netAmount[i].equals("")){
					amount = Double.valueOf(netAmount[i]);
				}
				if(varRate_amount_inTable.containsKey(vat)){
					varRate_amount_inTable.put(vat, varRate_amount_inTable.get(vat)+amount);
				}else{
					varRate_amount_inTable.put(vat, amount);
				}
			}
			
		}
	
	}

}
