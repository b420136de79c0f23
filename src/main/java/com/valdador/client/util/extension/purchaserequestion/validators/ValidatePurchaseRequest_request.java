/*
 * Custom form validator for the purchase-request step, annotated with six parameter names. Its
 * private helper reports blank per-row values as field errors on the pr_table variable set.
 */
package com.valdador.client.util.extension.purchaserequestion.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.translation.Translator;

import org.apache.log4j.Logger;

@CustomValidator(description = "Sprawdzanie wymagalnosci pol na etapie Purchase request ",
    parameters = {"PR type", "Cost Centre", "Fixed Asset", "Material Index", "Internal order",
        "Short material text"})
public class ValidatePurchaseRequest_request implements CustomValdadorFormValidator {

  private static Logger log = Logger.getLogger(ValidatePurchaseRequest_request.class);

  @Override
  public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
      CustomParameter... customParameters) {
    
  }

  @SuppressWarnings("unused")
  private void checkVariablesArray(Translator t, String[] valuesArray, String varName, String varId,
      ValidationErrors validationErrors) {
    // Each empty string becomes one field error at that row index for varId. The message gets the
    // display name and the 1-based row number, so index 0 is shown as row 1. A null entry throws
    // NullPointerException.
    for (int i = 0; i < valuesArray.length; i++) {
      if (valuesArray[i].compareTo("") == 0) {
        validationErrors.addVariableSetFieldError("pr_table", i, varId,
            t.getMessage("validator_msg5", varName, i + 1));
      }
    }
  }
}
