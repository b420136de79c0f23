package com.valdador.pwfl.form.validator;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

/**
 * A validator of an activity's form, run before the activity is accepted: it reads the form's
 * variables and the parameters configured for it and adds what is wrong to the errors.
 */
public interface CustomValdadorFormValidator {

	void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters);

}
