/*
 * Records a replacement variable added to a process. The process id becomes a localized process
 * name through getProcessName, the variable name is translated in the context of that process, and
 * the user info type is translated on its own. All three helpers are inherited, and failures are
 * logged with an empty map returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class AddReplacementVariableFormatter extends Formatter {

	private final String processDefIdKey = "processDefId";
	private final String variableNameKey = "variableName";
	private final String userInfoTypeKey = "userInfoType";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			final String processDefId = params.get(processDefIdKey);
			final String variableName = params.get(variableNameKey);
			final String userInfoType = params.get(userInfoTypeKey);

			// One I18Nxpdl is built per call for the locale in LocaleContextHolder, so the process
			// name follows the locale of the thread handling the call.
			I18Nxpdl i18Nxpdl = new I18Nxpdl(LocaleContextHolder.getLocale());

			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			formatedParams.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, i18Nxpdl));
			formatedParams.put(AuditParamsNames.VARIABLE_NAME.toString(),
					translateReplacementVariableName(processDefId, variableName));
			formatedParams.put(AuditParamsNames.USER_INFO_TYPE.toString(), translateUserInfoType(userInfoType));
			return formatedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
