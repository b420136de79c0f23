/*
 * Runs a staged chain of checks on the attribution table and stops at the first stage that leaves
 * errors. The order is the MPK owner check, then the contract code columns for companies 02 and
 * 03, then the employee number column. Because validate also returns when errors already exist on
 * entry, it adds nothing once an earlier validator has failed. Each table column is read as one
 * semicolon-separated form variable where element i is row i.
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

@CustomValidator
public class SubstantiveDescriptionValidator implements CustomValdadorFormValidator {

	Logger log = Logger.getLogger(SubstantiveDescriptionValidator.class);
	
	@Override
	public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
		
		// Returning here, and after each stage, keeps later checks from adding messages to a form
		// that already fails.
		if(errors.hasErrors())
			return;

		checkMpk(activityForm, errors);
		
		if(errors.hasErrors())
			return;
		
		String companySymbol = activityForm.getVariables().get("symbol_spolki");
		// The contract code columns are required only for company symbols 02 and 03. A null symbol
		// skips this stage.
		if("02".equalsIgnoreCase(companySymbol) || "03".equalsIgnoreCase(companySymbol))
			validateCodeBCodeFCodeI(activityForm, errors);
		
		if(errors.hasErrors())
			return;
		
		validateEmployeeNumber(activityForm, errors);

	}
	
	/**
	 * Metoda sprawdza, czy w przypadku wykonywania akcji "Przekaz do akceptacji" dla tabeli 
	 * Dekret nie występują MPK przypisane do innych użytkowników.
	 * W przypadku występowania należy poprosić użytkownika o wykonanie innej akcji.
	 */
	private void checkMpk(CustomActivityForm activityForm, ValidationErrors errors) {
		
		// The check applies only to the "przekaz_do_akceptacji" action, ignoring case. The action
		// name must not be null.
		if(activityForm.getActionName().equalsIgnoreCase("przekaz_do_akceptacji")){
			String mpkOwnerLogins = activityForm.getVariables().get("wlasciciel_mpk_login");
			
			if(mpkOwnerLogins != null){
				String[] mpkOwnerLoginArr = mpkOwnerLogins.split(";", -1);
				
				// One global error is added per row whose owner login differs from the current
				// user, so two such rows give two identical messages. Blank owner cells are
				// ignored.
				for(String mpkOwnerLogin : mpkOwnerLoginArr){
					if(!StringUtils.isBlank(mpkOwnerLogin) && !activityForm.getUserId().equalsIgnoreCase(mpkOwnerLogin)){
						errors.addGlobalError("W tabeli < Dekret > występują MPK przypisane do innych użytkowników, należy wykonać inną akcję (np. \"Przekaż do akceptacji właścicieli MPK\").");
					}
				}
			}
		}
	}

	/**
	 * Metoda sprawdza, czy dane kontraktu zawierają wartości kod B, kod F oraz kod I.
	 */
	private void validateCodeBCodeFCodeI(CustomActivityForm activityForm, ValidationErrors errors){
		// Builds three parameters, each with a column variable name as id and that variable's raw
		// semicolon string as value. They go, with custom empty-table and empty-value texts, to
		// the overload of ClientUtils.validateVariableSet that takes message strings.
		CustomParameter [] parameters = new CustomParameter[3];
		
		CustomParameter codeB = new CustomParameter();
		codeB.setId("kod_b");
		codeB.setValue(activityForm.getVariables().get("kod_b"));
		
		CustomParameter codeF = new CustomParameter();
		codeF.setId("kod_f");
		codeF.setValue(activityForm.getVariables().get("kod_f"));
		
		CustomParameter codeI = new CustomParameter();
		codeI.setId("kod_i");
		codeI.setValue(activityForm.getVariables().get("kod_i"));
		
		parameters[0] = codeB;
		parameters[1] = codeF;
		parameters[2] = codeI; 
		
		String emptyTableMessage = "Tabela <b> <table_name> </b> nie może być pusta.";
		String emptyValueMessage = "Kontrakt <> jest niepoprawny. Uzupełnij dane kontraktu w systemie IFS (zakładka \"Dane kontraktu\").";
		
		ClientUtils.validateVariableSet(activityForm, errors, 
				emptyTableMessage, emptyValueMessage, parameters);
	}
	
	/**
	 * Metoda sprawdza, czy zmienna procesowa, zawierająca informację na temat nr pracownika jest wypełniona.
	 * W przypadku braku wartości kolumna <Nr pracownika> jest obowiązkowa.
	 */
	private void validateEmployeeNumber(CustomActivityForm activityForm, ValidationErrors errors){
		
		// The table id is fixed at 1 and a single column is checked. The column is skipped
		// entirely when its variable is absent from the form.
		int tableId = 1;
		String [] columnsArr = { "nr_pracownika" };
		
		Map<String, String[]> variableValues = new HashMap<String, String[]>(); 
		for( String column : columnsArr){
			String variableValue = activityForm.getVariables().get(column);
			if(variableValue != null)
				variableValues.put(column, variableValue.split(";", -1));
		}

		String emptyValueMessage = "Dla sposobu płatności V <lub G> wymagane jest uzupełnienie Nr pracownika.";
		
		for(String column : variableValues.keySet()){
			String [] variableValuesArr = variableValues.get(column);
			for(int i = 0; i < variableValuesArr.length; i++){
				if(StringUtils.isBlank(variableValuesArr[i])){
					errors.addVariableSetFieldError(tableId, i, column, emptyValueMessage);
					// The break stops after the first blank cell, so at most one error is reported
					// per column. For example, ";x;" flags only row index 0.
					break;
				}
			}
		}
	}
}
