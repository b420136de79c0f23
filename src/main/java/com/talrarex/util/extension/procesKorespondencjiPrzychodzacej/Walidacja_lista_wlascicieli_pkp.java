/*
 * Checks only the owner login list of a form. A missing or empty list is reported as an empty
 * table, and a list in which any login repeats gets one duplicate error. No comparison with other
 * lists is made, and exceptions are logged without adding an error.
 */
package com.talrarex.util.extension.procesKorespondencjiPrzychodzacej;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CustomValidator
public class Walidacja_lista_wlascicieli_pkp implements CustomValdadorFormValidator {
	public static Logger log = LoggerFactory.getLogger(Walidacja_lista_wlascicieli_pkp.class);

	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameter) {
		try {
			String logins = customActivityForm.getVariables().get("wlasciciel_login");
			// A null value is tested first, so it is reported as an empty list like an empty
			// string.
			if ((logins != null) && (logins.compareTo("") != 0)) {
				boolean repeatedValues = false;
				if (logins.length() > 0) {
					// A login repeats when its wrapped form ;login; has different first and last
					// positions in the wrapped list. The loop stops at the first repeat, so one
					// error is added however many logins repeat.
					String helpLogins = ";" + logins + ";";
					String[] logArr = logins.split(";");
					for (String s : logArr)
						if (helpLogins.indexOf(";" + s + ";") != helpLogins.lastIndexOf(";" + s + ";")) {
							repeatedValues = true;
							break;
						}
					if (repeatedValues)
						validationErrors.addGlobalError("Proszę usunąć powtórzenia w tabeli właścicieli.");
				}
			} else {
				validationErrors.addGlobalError("Dodaj właścicieli do tabeli.");
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
}
