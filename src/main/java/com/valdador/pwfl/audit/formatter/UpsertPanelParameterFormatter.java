/*
 * Builds the audit map for inserting or updating a panel parameter. The id is copied raw, and the
 * name, type and param values go through getCustomName. The count flag is rendered by
 * translateBooleanValue in the locale bound to the current thread. All five entries are put in
 * this fixed order whenever no exception occurs, whatever the input holds.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Klasa opisująca zdarzenie "upsertPanelParameter"
 */
@Slf4j
public class UpsertPanelParameterFormatter extends Formatter {

    private final String panelParameterId = "panelParameterId";
    private final String parameterName = "parameterName";
    private final String parameterType = "parameterType";
    private final String parameterParam = "parameterParam";
    private final String parameterIsCount = "parameterIsCount";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            formattedMap.put(AuditParamsNames.PANEL_PARAMETER_ID.toString(), params.get(this.panelParameterId));
            formattedMap.put(AuditParamsNames.PANEL_PARAMETER_NAME.toString(), this.getCustomName(params.get(this.parameterName)));
            formattedMap.put(AuditParamsNames.PANEL_PARAMETER_TYPE.toString(), this.getCustomName(params.get(this.parameterType)));
            formattedMap.put(AuditParamsNames.PANEL_PARAMETER_PARAM.toString(), this.getCustomName(params.get(this.parameterParam)));
            // LocaleContextHolder returns the locale bound to the current thread, or the system
            // default when none is set, so the translated wording depends on the caller's thread
            // context.
            formattedMap.put(AuditParamsNames.PANEL_PARAMETER_IS_COUNT.toString(), this.translateBooleanValue(params.get(this.parameterIsCount), LocaleContextHolder.getLocale()));

            return formattedMap;
        } catch (Exception ex) {
            // Failures are logged and an empty map is returned, so one bad value drops the whole
            // audit entry, not just that field.
            log.error(ex.getMessage(), ex);
            return new LinkedHashMap<>();
        }
    }

}
