/*
 * Copies the imported and overwritten values of a data-source import into an ordered audit map,
 * skipping blank ones and returning an empty map if anything throws.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DataSourceImportFormatter extends Formatter {

    private final String importedKey = "imported";
    private final String overwrittenKey = "overwritten";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> jsonMap) {
        try {
            var imported = jsonMap.get(importedKey);
            var overwritten = jsonMap.get(overwrittenKey);

            var formattedMap = new LinkedHashMap<String, String>();

            // Unlike DataSourceFormatter, values are put as they are, without
            // formatTextValueChange, so the display shows exactly the stored text.
            if (StringUtils.isNotBlank(imported)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_IMPORTED.name(), imported);
            }
            if (StringUtils.isNotBlank(overwritten)) {
                formattedMap.put(AuditParamsNames.DATASOURCE_OVERWRITTEN.name(), overwritten);
            }

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
