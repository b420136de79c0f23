/*
 * Validates a form's owner login list before a hand-over. The list must be present and non-empty,
 * must have no repeated logins, and must hold at least one login not in the stored list of all
 * owners. Each failing check adds one global error and ends the call, so only the first problem is
 * reported. Exceptions are logged and add no error.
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
public class WalidacjaPotwierdziPrzekazPkp implements CustomValdadorFormValidator {
	public static Logger log = LoggerFactory.getLogger(WalidacjaPotwierdziPrzekazPkp.class);

	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
			CustomParameter... customParameter) {
		try {
			String logins = customActivityForm.getVariables().get("wlasciciel_login");
			// The null test runs before compareTo, so a missing value is reported
			// rather than only logged.
			if ((logins != null) && (logins.compareTo("") != 0)) {
				boolean repeatedValues = false;
				if (logins.length() > 0) {
					// A repeat shows as differing first and last positions, e.g. a;b;a gives ;a;
					// at 0 and at 4.
					String helpLogins = ";" + logins + ";";
					String[] logArr = logins.split(";");
					for (String s : logArr) {
						if (helpLogins.indexOf(";" + s + ";") != helpLogins.lastIndexOf(";" + s + ";")) {
							repeatedValues = true;
							break;
						}
					}
					if (repeatedValues) {
						validationErrors.addGlobalError("Proszę usunąć powtórzenia w tabeli właścicieli.");
						return;
					}
				}
				String allLogins = customActivityForm.getVariables().get("wszyscy_wlasciciele_log");
				// A list identical to the stored one means nobody was added. A missing stored list
				// makes compareTo throw, which is only logged.
				if ((logins.length() == 0) || (logins.compareTo(allLogins) == 0)) {
					validationErrors.addGlobalError("Dodaj osobę do przekazania.");
					return;
				}
				if (logins.length() > 0) {
					String[] logArr = logins.split(";");
					boolean newValue = false;
					for (String s : logArr) {
						if (!(";" + allLogins + ";").contains(";" + s + ";")) {
							newValue = true;
							break;
						}
					}
					// Passing the equality test is not enough: the same owners in another order,
					// e.g. b;a against a;b, still add no new login and are rejected.
					if (!newValue) {
						validationErrors.addGlobalError("Dodaj osobę do przekazania.");
						return;
					}
				}
			} else {
				validationErrors.addGlobalError("Dodaj właścicieli do tabeli.");
				return;
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
}
