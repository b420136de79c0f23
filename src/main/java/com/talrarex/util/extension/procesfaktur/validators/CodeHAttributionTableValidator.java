/*
 * Requires column kod_h of the attribution table in every row whose kod_f is "REF" (ignoring
 * case), pairing the two semicolon-split column variables by row index. If either variable is
 * absent, nothing is checked.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.commons.lang3.StringUtils;

@CustomValidator( parameters = { "tableId" })
public class CodeHAttributionTableValidator implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		
		int tableId = Integer.valueOf(parameters[0].getId());
		String codeF = activityForm.getVariables().get("kod_f");
		String codeH = activityForm.getVariables().get("kod_h");
		
		if(codeF != null && codeH != null){
			
			// A split limit of -1 keeps empty trailing cells, so both arrays keep one entry per
			// row. For example, kod_f "REF;X" with kod_h ";A" flags row index 0 only.
			String[] codeFArr = codeF.split(";", -1);
			String[] codeHArr = codeH.split(";", -1);

			for(int i = 0; i < codeFArr.length; i++){
				if(codeFArr[i].equalsIgnoreCase("REF") && StringUtils.isBlank(codeHArr[i])){
					

					errors.addVariableSetFieldError(tableId, i, "kod_h", "Kolumnę <b> Kod H </b> w tabeli <b> Dekret </b> należy uzupełnić w każdym wierszu, w którym kolumna Kod F posiada wartość \"REF\".");
				}
			}	
		}
	}

}
