/*
 * Records a change of replacement type on a process definition as a process name plus an "old >
 * new" pair of translated labels. Each raw type is lowercased and appended to the key prefix
 * changeuser.replacement.type. before lookup through MessageHelper. The process name comes from
 * getProcessName with an I18Nxpdl built for the current locale. Errors are logged and give an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.PROCESS_NAME;
import static com.valdador.pwfl.audit.util.AuditParamsNames.REPLACEMENT_TYPE;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class ChangeReplacementVariableTypeFormatter extends Formatter {

	private final String processDefIdKey = "processDefId";
	private final String replacementTypeKey = "replacementType";
	private final String oldReplacementTypeKey = "oldReplacementType";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {
			final String processDefId = parameters.get(processDefIdKey);
			final I18Nxpdl i18Nxpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();

			String oldReplacementType = parameters.get(oldReplacementTypeKey);
			String newReplacementType = parameters.get(replacementTypeKey);
			// An empty old type skips the lookup and stays empty, giving " > " followed by the new
			// label; a missing old or new type throws on isEmpty or toLowerCase and ends in the
			// catch.
			if (!oldReplacementType.isEmpty())
				oldReplacementType = MessageHelper
						.getMessage("changeuser.replacement.type." + oldReplacementType.toLowerCase());
			newReplacementType = MessageHelper
					.getMessage("changeuser.replacement.type." + newReplacementType.toLowerCase());
			String replacementTypeChange = String.format("%s > %s", oldReplacementType, newReplacementType);

			auditParams.put(PROCESS_NAME.toString(), getProcessName(processDefId, i18Nxpdl));
			auditParams.put(REPLACEMENT_TYPE.toString(), replacementTypeChange);

			return auditParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
}
