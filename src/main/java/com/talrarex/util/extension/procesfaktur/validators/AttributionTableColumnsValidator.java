/*
 * Validates the attribution table (Dekret) of an invoice form. It first hands the configured
 * parameters to ClientUtils.validateVariableSet. Then, for three activities, it checks each row
 * against a per-row JSON characteristics string. Each table column arrives as one form variable
 * holding a semicolon-separated string, where element i belongs to row i. For that reason the
 * characteristics list and every code column are split the same way and indexed together. A
 * JSONException during the row check becomes one global error and is not propagated.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.json.JSONException;
import org.json.JSONObject;

@CustomValidator(parameters = { "tableId", "tableName", "notEmpty", "columns" })
public class AttributionTableColumnsValidator implements CustomValdadorFormValidator {

	Logger log = Logger.getLogger(AttributionTableColumnsValidator.class);
	
	// These are the code columns whose requiredness each row's characteristics JSON describes.
	// Every one is looked up as a key with getString, so a row JSON missing one of them throws
	// JSONException, which validate turns into the global error.
	private static final String [] CODE_COLUMNS = { 
		"kod_b", "kod_c", "kod_d", "kod_e", 
		"kod_f", "kod_g", "kod_h", 
		"kod_i", "kod_j" 
	};
	
	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		ClientUtils.validateVariableSet(activityForm, errors, parameters);
		
		try{
			validateWithColumnCharacteristics(activityForm, errors, parameters);
		}catch(JSONException e){
			errors.addGlobalError("Wystąpił błąd w trakcie walidacji formularza.");
			Log.error(e.getMessage(), e);
		}
	}

	private void validateWithColumnCharacteristics(
			CustomActivityForm activityForm, ValidationErrors errors,
			CustomParameter... parameters) throws JSONException {
		
		// The id of parameters[0] is the tableId and must be an integer string, otherwise
		// Integer.valueOf throws NumberFormatException.
		int tableId = Integer.valueOf(parameters[0].getId());
		
		if(activityForm.getActivityDefId().equalsIgnoreCase("akceptacja_podatkowa") || 
			activityForm.getActivityDefId().equalsIgnoreCase("akceptacja_do_ksiegowania") ||
			activityForm.getActivityDefId().equalsIgnoreCase("ksiegowanie")){

			Log.debug("Walidacja z charakterystyką kolumn.");
			String columnCharacteristics = activityForm.getVariables().get("charakterystyka_kolumn");
			
			if(!StringUtils.isBlank(columnCharacteristics)){
				
				Map<String, String[]> codeColumnsValues = new HashMap<String, String[]>(); 
				for(String codeColumn : CODE_COLUMNS){
					// A split limit of -1 keeps trailing empty fields, so "a;;" yields three cells
					// and a blank last cell still lines up with row index 2.
					codeColumnsValues.put(codeColumn, activityForm.getVariables().get(codeColumn).split(";", -1));
				}
				
				String columnCharacteristicsArr [] = columnCharacteristics.split(";", -1);
				for(int i = 0; i < columnCharacteristicsArr.length; i++){
					
					String columnCharacteristicsVal = columnCharacteristicsArr[i];
					
					// A blank characteristics entry skips its row, so that row has no required
					// columns.
					if(!StringUtils.isBlank(columnCharacteristicsVal)){
						
						JSONObject columnCharacteristicsJson = new JSONObject(columnCharacteristicsVal);
						for(String codeColumn : CODE_COLUMNS){
							// A cell is missing when its column is flagged "W" (ignoring case) in
							// the row's JSON and the cell at the same index is blank. For example,
							// with a "W" for kod_b at index 1 and kod_b "x;", the field error goes
							// to row index 1 and the message shows row 2.
							if(columnCharacteristicsJson.getString(codeColumn).equalsIgnoreCase("W") &&
							    StringUtils.isBlank(codeColumnsValues.get(codeColumn)[i])){//puste wartości dla kolumn posiadających informację o wymagalności:

								errors.addVariableSetFieldError(tableId, i, codeColumn, "Kolumnę: <b> "+ClientUtils.getVarNameById("kopex", "proces_faktur", codeColumn)+" </b> w tabeli: <b> Dekret </b> należy uzpełnić w wierszu nr:  <b> "+(i + 1)+" </b>.");
							}
						}
					}
				}
			}
		}
	}
}
