/*
 * Builds the audit map for a user-view update with three fixed entries: the view id copied as-is,
 * and the name and description each passed through getCustomName. Unlike the settings formatter,
 * every entry is added even when its input is absent.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Klasa opisująca zdarzenie "updateUserView"
 */
@Slf4j
public class UpdateUserViewFormatter extends Formatter {

    private final String viewId = "viewId";
    private final String viewName = "viewName";
    private final String viewDescription = "viewDescription";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            // The id is copied raw, so a missing viewId gives a null value under VIEW_ID.
            formattedMap.put(AuditParamsNames.VIEW_ID.toString(), params.get(this.viewId));
            formattedMap.put(AuditParamsNames.VIEW_NAME.toString(), this.getCustomName(params.get(this.viewName)));
            formattedMap.put(AuditParamsNames.VIEW_DESCR.toString(), this.getCustomName(params.get(this.viewDescription)));

            return formattedMap;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return new LinkedHashMap<>();
        }
    }

}
