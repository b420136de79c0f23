/*
 * Treats each listed form variable as a required field. A blank value gets a "Pole wymagane."
 * field error, and so does a value of zero for any variable in NUMERIC_VARIABLES. The list of
 * variables is one delimited string taken from the first parameter's id.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@CustomValidator( parameters = {"variableIds" })
public class FormVariablesValidator implements CustomValdadorFormValidator{

	// These variables count as empty when their value is zero. The list is filled once in the
	// static block below.
	public static final List<String> NUMERIC_VARIABLES = new ArrayList<String>(); 
	
	
	static{
		NUMERIC_VARIABLES.add("kwota_brutto");
		NUMERIC_VARIABLES.add("kwota_podatku_vat");
	}
	
	@Override
	public void validate(CustomActivityForm activityForm,
			ValidationErrors errors, CustomParameter... parameters) {
		
		String variableIds = parameters[0].getId();
		
		if(!StringUtils.isBlank(variableIds)){
			// Drops the first and last character before splitting on "#". For an input such as
			// "#kwota_brutto#nip#" this gives "kwota_brutto#nip", which splits into two ids.
			variableIds = variableIds.substring(1, variableIds.length() - 1);	
			
			String [] variableIdsArr = variableIds.split("#");
			
			for(String variableId : variableIdsArr){
			
				String variableValue = activityForm.getVariables().get(variableId);
				
				if(StringUtils.isBlank(variableValue)){
					errors.addFormFieldError(variableId, "Pole wymagane.");
				}else{
					if(NUMERIC_VARIABLES.contains(variableId)){
						// Double.valueOf throws NumberFormatException for text such as "1,5". Both
						// 0 and -0.0 compare equal to 0 and are reported.
						Double variableVal = Double.valueOf(variableValue);
						if(variableVal.doubleValue() == 0){
							errors.addFormFieldError(variableId, "Pole wymagane.");
						}
					}
				}
			}
		}
	}

}
