/*
 * Builds the audit map for inserting or updating a variable highlight rule within a view. The two
 * ids are copied raw, and the name and both colours go through getCustomName. Type and format go
 * through getTranslatedCustomName, so those two appear as translated labels while the others keep
 * their stored text. Seven entries are put in a fixed order, with VIEW_ID first even though the
 * distinguish id is declared first.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Klasa opisująca zdarzenie "upsertVariableDistinguish"
 */
@Slf4j
public class UpsertVariableDistinguishFormatter extends Formatter {

    private final String variableDistinguishId = "variableDistinguishId";
    private final String viewId = "viewId";
    private final String variableName = "variableName";
    private final String variableType = "variableType";
    private final String variableFormat = "variableFormat";
    private final String variableColor = "variableColor";
    private final String variableBackgroundColor = "variableBackgroundColor";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            formattedMap.put(AuditParamsNames.VIEW_ID.toString(), params.get(this.viewId));
            formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_ID.toString(), params.get(this.variableDistinguishId));
            formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_NAME.toString(), this.getCustomName(params.get(this.variableName)));
            formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_TYPE.toString(), this.getTranslatedCustomName(params.get(this.variableType)));
            formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_FORMAT.toString(), this.getTranslatedCustomName(params.get(this.variableFormat)));
            formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_COLOR.toString(), this.getCustomName(params.get(this.variableColor)));
            formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_BACKGROUND_COLOR.toString(), this.getCustomName(params.get(this.variableBackgroundColor)));

            return formattedMap;
        } catch (Exception ex) {
            // As in the other formatters, any exception is logged with its stack trace and gives
            // an empty map, so callers never receive a partial result.
            log.error(ex.getMessage(), ex);
            return new LinkedHashMap<>();
        }
    }

}
