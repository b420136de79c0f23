/*
 * Reports a deleted replacement variable as an ordered audit map: process name, variable id,
 * translated variable name and translated user-info type. Names are resolved through inherited
 * helpers using the request locale. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class DeleteReplacementVariableFormatter extends Formatter {

    private final String processDefIdKey = "processDefId";
    private final String replacementVarIdKey = "replacementVarId";
    private final String variableNameKey = "variableName";
    private final String userInfoTypeKey = "userInfoType";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> jsonMap) {
        try {
            var processDefId = jsonMap.get(processDefIdKey);
            var replacementVarId = jsonMap.get(replacementVarIdKey);
            var variableName = jsonMap.get(variableNameKey);
            var userInfoType = jsonMap.get(userInfoTypeKey);

            var locale = LocaleContextHolder.getLocale();
            // The locale-bound I18Nxpdl is used only to resolve the process name below.
            var xpdl = new I18Nxpdl(locale);


            var formattedMap = new LinkedHashMap<String, String>();
            // The raw processDefId is still needed after this line, because the variable name
            // translation takes it as well.
            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, xpdl));
            formattedMap.put(AuditParamsNames.REPLACEMENT_VAR_ID.toString(), replacementVarId);

            // defaultString turns a null translation into an empty string, so VARIABLE_NAME is
            // always present and never null, unlike REPLACEMENT_VAR_ID above.
            formattedMap.put(AuditParamsNames.VARIABLE_NAME.toString(), StringUtils.defaultString(translateReplacementVariableName(processDefId, variableName)));


            // Also passed through defaultString, so a null translated user-info type is recorded
            // as an empty string instead of null.
            formattedMap.put(AuditParamsNames.USER_INFO_TYPE.toString(), StringUtils.defaultString(translateUserInfoType(userInfoType)));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }


}
