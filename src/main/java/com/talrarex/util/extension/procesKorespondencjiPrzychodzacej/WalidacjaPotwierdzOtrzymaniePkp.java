/*
 * Validates a form's owner login list, a semicolon-separated string, against the stored list of
 * all owners. It rejects the form when a login repeats, or when a login appears that the stored
 * list lacks. Each rejection adds one global error and stops at that check. An empty list passes
 * both checks. A missing list is only logged and adds no error.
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
public class WalidacjaPotwierdzOtrzymaniePkp implements CustomValdadorFormValidator{
	public static Logger log = LoggerFactory.getLogger(WalidacjaPotwierdzOtrzymaniePkp.class);
	@Override
	public void validate(CustomActivityForm customActivityForm,
			ValidationErrors validationErrors, CustomParameter... customParameter) {
		try{
			String logins = customActivityForm.getVariables().get("wlasciciel_login");
			String allLogins = customActivityForm.getVariables().get("wszyscy_wlasciciele_log");
			boolean repeatedValues = false;
			if(logins.length() > 0){
				// A login repeats when its first and last positions in the wrapped string differ,
				// e.g. jan;ewa;jan gives ;jan; at 0 and at 8.
				String helpLogins = ";"+logins+";";
				String[] logArr = logins.split(";");
				for(String s : logArr){
					if(helpLogins.indexOf(";"+s+";") != helpLogins.lastIndexOf(";"+s+";")){
						repeatedValues = true;
						break;
					}
				}
				if(repeatedValues){
					validationErrors.addGlobalError("Proszę usunąć powtórzenia w tabeli właścicieli.");
					return;
				}
			}
			if(logins.length()>0){
				String[] logArr = logins.split(";");
				boolean newValue = false;
				for(String s:logArr){
					// Wrapping in ';' makes this a per-token test, so a login that is only part of a
					// longer existing login does not count as already present.
					if((";"+allLogins+";").contains(";"+s+";")==false){
						// One login missing from the stored list is enough to reject the form.
						newValue = true;
						break;
					}
				}
				if(newValue){
					validationErrors.addGlobalError("Usuń dodanych właścicieli.");
					return;
				}
			}
		}catch(Exception ex){
			log.error(ex.getMessage(),ex);
		}
	}

}
