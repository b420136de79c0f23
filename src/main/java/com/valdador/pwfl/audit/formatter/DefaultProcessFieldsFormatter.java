/*
 * Builds an ordered audit map for default process-field changes, with the process definition id
 * first and the activity id and the saved, updated and deleted values only when present. Any
 * exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DefaultProcessFieldsFormatter extends Formatter {

    private final String processDefIdKey = "processDefId";
    private final String activityDefIdKey = "activityDefId";
    private final String savedKey = "saved";
    private final String updatedKey = "updated";
    private final String deletedKey = "deleted";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> jsonMap) {
        try {
            var processDefId = jsonMap.get(processDefIdKey);
            var activityDefId = jsonMap.get(activityDefIdKey);
            var saved = jsonMap.get(savedKey);
            var updated = jsonMap.get(updatedKey);
            var deleted = jsonMap.get(deletedKey);
            var formattedMap = new LinkedHashMap<String, String>();
            // This entry is put unconditionally, so the key is present even when processDefId is
            // missing from the input, with a null value that LinkedHashMap accepts.
            formattedMap.put(AuditParamsNames.PROCESS_DEF_ID.toString(), processDefId);
            if (StringUtils.isNotBlank(activityDefId)) {
                formattedMap.put(AuditParamsNames.ACTIVITY_DEF_ID.toString(), activityDefId);
            }
            if (StringUtils.isNotBlank(saved)) {
                // The input key "saved" is reported under the NEW parameter name rather than a
                // name matching its own.
                formattedMap.put(AuditParamsNames.NEW.toString(), saved);
            }
            if (StringUtils.isNotBlank(updated)) {
                formattedMap.put(AuditParamsNames.UPDATED.toString(), updated);
            }
            if (StringUtils.isNotBlank(deleted)) {
                formattedMap.put(AuditParamsNames.DELETED.toString(), deleted);
            }

            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }

}
