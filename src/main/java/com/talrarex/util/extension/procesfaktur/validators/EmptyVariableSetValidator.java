/*
 * Adds one global error naming a table when the value of the third parameter
 * (exampleColumnToCheck) is blank. The name shown comes from the second parameter's id, not its
 * value.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.commons.lang3.StringUtils;

@CustomValidator( parameters = { "tableId", "tableName", "exampleColumnToCheck" })
public class EmptyVariableSetValidator implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... parameters) {
		
		String tableName = parameters[1].getId();
		// Only this one column is inspected. A null, empty or whitespace-only value counts as an
		// empty table.
		String exampleColumnToCheckVal = parameters[2].getValue();
		
		if(StringUtils.isBlank(exampleColumnToCheckVal)){
			errors.addGlobalError("Tabela < " + tableName + " > nie może być pusta.");
		}
	}
}
