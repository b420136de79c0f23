/*
 * Form validator that checks the form's gross value against the PO and accounting net and VAT
 * table columns passed as parameters. Each column is a semicolon-separated list: empty entries are
 * skipped, and the rest are parsed and summed. The four sums are added, and both totals are
 * rounded to two decimals before they are compared. A mismatch adds a global error with the
 * translated incorrect_gross_value message, showing the form value and the table total.
 */
package com.valdador.client.util.extension.invoicesProcess.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

@CustomValidator(
        description="Walidacja kwot na formularzu.",
        parameters = {
                "Net value", 
                "VAT value", 
                "Gross Value",
                "PO Net value", 
                "PO VAT value", 
                "ACC Net value",
                "ACC VAT value",
        }
)

public class ValidateAmountsInForm implements CustomValdadorFormValidator {

    @Override
    public void validate(
            CustomActivityForm customActivityForm,
            ValidationErrors errors,
            CustomParameter... parameters
        ) {

        // pobrać wartosci ze wszystkich pól
        Double v_netValue = Double.parseDouble(parameters[0].getValue());
        // Each of these throws NumberFormatException if its field is empty or not a number.
        Double v_vatValue = Double.parseDouble(parameters[1].getValue());
        Double v_grossValue = Double.parseDouble(parameters[2].getValue());

        // Without a limit, split drops trailing empty cells. An empty parameter still yields one
        // empty entry, which the isEmpty checks below skip.
        String[] v_poNetVAlues = parameters[3].getValue().split(";");
        String[] v_poVatValues = parameters[4].getValue().split(";");

        String[] v_accNetValues = parameters[5].getValue().split(";");
        String[] v_accVatValues = parameters[6].getValue().split(";");


        // pobrać obiekt translatora
        Translator t = Translators.get("translator_server");
        
        
        // dokonać czynności walidacyjnej

        Double poNetValuesSum = 0.0;
        for (String value: v_poNetVAlues) {
            if(!value.isEmpty())
                poNetValuesSum += Double.parseDouble(value);
        }

        Double poVatValuesSum = 0.0;
        for (String value: v_poVatValues) {
            if(!value.isEmpty())
                poVatValuesSum += Double.parseDouble(value);
        }
        

        Double accNetValuesSum = 0.0;
        for (String value: v_accNetValues) {
            if(!value.isEmpty())
                accNetValuesSum += Double.parseDouble(value);
        }

        Double accVatValuesSum = 0.0;
        for (String value: v_accVatValues) {
            if(!value.isEmpty())
                accVatValuesSum += Double.parseDouble(value);
        }

        // Gross from the table is net plus VAT of both PO and accounting rows, for example 100 +
        // 50 + 23 + 11.5 = 184.5.
        double grossValueFromTable = poNetValuesSum + accNetValuesSum + poVatValuesSum + accVatValuesSum;

        // zaokrąglenie do 2 miejsc po przecinku
        grossValueFromTable = Math.round(grossValueFromTable * 100);
        grossValueFromTable = grossValueFromTable / 100;

        v_grossValue = (double) Math.round(v_grossValue * 100);
        v_grossValue = v_grossValue / 100;

        // The check passes only when both rounded values are equal, so a form value of 123.46
        // matches a table sum of 123.455, which rounds to 123.46.
        if(v_grossValue != grossValueFromTable) {
            errors.addGlobalError(t.getMessage(
                    "incorrect_gross_value",
                    new Object[] {v_grossValue, grossValueFromTable}
                ));
        }  

    }

    
}
