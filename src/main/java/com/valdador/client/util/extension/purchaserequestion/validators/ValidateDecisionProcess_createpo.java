/*
 * Custom form validator that adds no checks of its own. It logs, then passes the form, the error
 * collector and its custom parameters unchanged to a new ValidatePurchaseRequest_request, so any
 * errors come from that class.
 */
package com.valdador.client.util.extension.purchaserequestion.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.log4j.Logger;

@CustomValidator(description = "Sprawdzanie wymagalnosci pol na etapie Procurement Process ",
    parameters = {"PR type", "Cost Centre", "Fixed Asset", "Material Index", "Profit center",
        "Short material text"})
public class ValidateDecisionProcess_createpo implements CustomValdadorFormValidator {

  private static Logger log = Logger.getLogger(ValidateDecisionProcess_createpo.class);

  @Override
  public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
      CustomParameter... customParameters) {

    log.info("Validating ValidateDecisionProcess_createpo");

    // A fresh delegate per call is enough, since that class keeps no per-call state in fields.
    ValidatePurchaseRequest_request validator = new ValidatePurchaseRequest_request();
    validator.validate(customActivityForm, validationErrors, customParameters);
  }
}
