package com.valdador.client.validators;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * *
 *
 * This validator requires two parameters: - IDs of two variables from table
 * separated by a space - alert - it informs user that a field in the given
 * row (@row) is empty - returns global error
 */
@CustomValidator(description = "Walidacja wypełnienia określonych dwóch pól w całej tabeli dynamicznej.", parameters = {
        "Identyfikatory dwóch zmiennych", "Alert"
})
public class ValidateCompletenessOfTableFields implements CustomValdadorFormValidator {

    static final ActivityService activityService = ServiceFactory.getActivityService();

    @Override
    /**
     * A mehod is the validation of the completed 2 items in the all table As
     * parameters: 1. ids of the two checked columns separated by a space
     * (String) 2. alert (String)
     *
     */
    public void validate(CustomActivityForm customActivityForm, ValidationErrors errors, CustomParameter... parameters) {
        // Single quotes are stripped before splitting on spaces, so "'a' 'b'" yields a and b; only
        // the first two ids are read below.
        String[] fieldsIds = parameters[0].getValue().replaceAll("'", "").split(" ");

        Map<String, String> taskVariables = customActivityForm.getVariables();

        Map<String, Object> tableContext = new HashMap<String, Object>();
        for (String key : taskVariables.keySet()) {
            tableContext.put(key, taskVariables.get(key));
        }

        try {
            // The limit -1 keeps trailing empty cells, so "x;;" gives three rows and an empty last
            // row is still reported.
            String[] firstColumnInCheck = taskVariables.get(fieldsIds[0]).split(";", -1);
            String[] secondColumnInCheck = taskVariables.get(fieldsIds[1]).split(";", -1);
            List<Map<String, String>> table = DynamicTableFunctions.convertFromMapToListOfMaps(tableContext, fieldsIds);

            // The loop runs over the converted table's size while indexing the raw split arrays;
            // both come from the same variables, so their lengths are expected to agree.
            Integer tableLength = table.size();
            for (int i = 0; i < tableLength; i++) {
                int currentRow = i+1;
                // A row fails when either cell is empty or whitespace only; each failing row adds
                // its own error, with @row replaced by the one-based row number.
                if (!StringUtils.hasText(firstColumnInCheck[i]) || !StringUtils.hasText(secondColumnInCheck[i]))
                    errors.addGlobalError(parameters[1].getValue().replace("@row", "" + currentRow));
            }
        } catch (NullPointerException e) {
            // A missing variable for either id makes get return null, and that is caught here as
            // one summary error for the whole table.
            errors.addGlobalError("Tabela zawiera puste pola w kolumnach " + fieldsIds[0] + " lub " + fieldsIds[1] + "!");
            e.printStackTrace();
        }
    }
}
