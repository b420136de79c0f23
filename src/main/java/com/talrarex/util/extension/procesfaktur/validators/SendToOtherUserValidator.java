/*
 * Stops a user from sending the task to themselves. When both parameters are set and the login in
 * the second parameter's value equals the current user id, ignoring case, an error is attached to
 * the field named by the first parameter's id.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.commons.lang3.StringUtils;

@CustomValidator( parameters = { "relatedVariabRealName", "relatedVariableLogin" })
public class SendToOtherUserValidator implements CustomValdadorFormValidator {

	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		
		String relatedFieldRealNameId = parameters[0].getId();
		String relatedFieldLoginVal = parameters[1].getValue();
			
		// If either parameter is blank nothing is checked, so an empty user selection passes this
		// validator.
		if(!StringUtils.isBlank(relatedFieldRealNameId) && !StringUtils.isBlank(relatedFieldLoginVal)){
			if(activityForm.getUserId().equalsIgnoreCase(relatedFieldLoginVal)){
				errors.addFormFieldError(relatedFieldRealNameId, "Wskaż innego użytkownika.");
			}	
		}
	}
}
