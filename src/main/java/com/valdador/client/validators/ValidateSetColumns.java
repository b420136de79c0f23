/*
 * Compares two semicolon-separated parameter values position by position. It adds a global error
 * for every row where they differ, or where only one list has an entry. Because translate is set
 * and not changed here, the column labels in the messages are the localized data-field names from
 * the process definition.
 */
package com.valdador.client.validators;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator(description = "Walidator, który porównuje wartości z dwóch kolumn i zwraca błąd, jeśli wartości się różnią", 
parameters = {"kolumna1", "kolumna2"})
public class ValidateSetColumns implements CustomValdadorFormValidator {
	
	private static final Logger log = LoggerFactory.getLogger(ValidateSetColumns.class);
	private boolean translate = true;
	
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter... custom) {
		
		 // At least two parameters are needed; fewer throws ArrayIndexOutOfBoundsException before
		 // any comparison.
		 CustomParameter first = custom[0];
		 CustomParameter second = custom[1];
		 // String.split drops trailing empty strings, so "a;b;" and "a;b" give the same two rows.
		 String[] firstArr = first.getValue().split(";");
		 String[] secondArr = second.getValue().split(";");
		 String firstName = first.getId();
		 String secondName = second.getId();
		 if (translate) {
			 firstName = getName(form, first);
			 secondName = getName(form, second);
		 }
		 String[] longerArr;
		 String[] shorterArr;
		 // With equal lengths the second list is taken as the longer one; the per-row result is
		 // the same either way.
		 if (firstArr.length > secondArr.length) {
			 longerArr = firstArr;
			 shorterArr = secondArr;
		 } else {
			 longerArr = secondArr;
			 shorterArr = firstArr;
		 }
		 
		 for (int i=0;i<longerArr.length;i++) {
			 try {
				 // Rows past the end of the shorter list are always errors. For example, "a;b;c"
				 // against "a;x" reports rows 2 and 3.
				 if(i >= shorterArr.length){
					 throwError(errors, firstName, secondName, i);
				 } else if (!(longerArr[i].equals(shorterArr[i]))) {
					 throwError(errors, firstName, secondName, i);
				 }
			 } catch (Exception e) {
				 log.error(e.toString());
			 }
		 }
	}

	private String getName(CustomActivityForm form, CustomParameter param) {
		I18Nxpdl i18n = new I18Nxpdl(form.getLocale());
		String name = i18n.getString(XpdlKey.forPackage(form.getPackageId())
				.forProcess(form.getProcessDefId())
				.forDataField(param.getId())
				.getKey());
		return name;
	}

	private void throwError(ValidationErrors errors, String firstName, String secondName, int index) {
		// Adding 1 to the index makes the reported row numbers start at 1.
		errors.addGlobalError("Wartości w kolumnach '" + firstName + "' i '" + secondName + "'" 
				+" różnią się w wierszu " + (index+1) + ".");
	}

}
