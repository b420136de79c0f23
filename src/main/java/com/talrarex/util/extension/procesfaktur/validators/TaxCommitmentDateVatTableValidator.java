/*
 * Requires the tax commitment date in each VAT table row whose VAT code neither ends in "N" nor
 * equals "NGT". The two semicolon-split column variables are paired by row index, and nothing is
 * checked if either variable is missing.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.commons.lang3.StringUtils;

@CustomValidator( parameters = { "tableId" })
public class TaxCommitmentDateVatTableValidator implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		
		int tableId = Integer.valueOf(parameters[0].getId());
		String vatCode = activityForm.getVariables().get("kod_podatku_vat");
		String taxCommitmentDate = activityForm.getVariables().get("data_zobowiazania_podat");
		
		if(vatCode != null && taxCommitmentDate != null){
			
			String[] vatCodeArr = vatCode.split(";", -1);
			String[] taxCommitmentDateHArr = taxCommitmentDate.split(";", -1);

			for(int i = 0; i < vatCodeArr.length; i++){
				// endsWith is case-sensitive while the NGT comparison ignores case. For example,
				// codes "23;ZWN" with dates ";" flag row 0 only, because ZWN ends in N.
				if(!vatCodeArr[i].endsWith("N") && !vatCodeArr[i].equalsIgnoreCase("NGT") && StringUtils.isBlank(taxCommitmentDateHArr[i])){
					

					errors.addVariableSetFieldError(tableId, i, "data_zobowiazania_podat", "Kolumnę <b> Data zobowiązania podatkowego </b>"
							+ " w tabeli <b> Tabela VAT </b> należy uzupełnić w każdym wierszu, w którym kolumna"
							+ " Kod podatku VAT pasuje do wzorca \"%N\" lub posiada wartość \"NGT\".");
				}
			}	
		}
	}
}
