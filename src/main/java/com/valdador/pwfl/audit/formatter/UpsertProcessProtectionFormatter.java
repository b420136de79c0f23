/*
 * Builds the audit map for granting or changing process permissions for a user or a group. All raw
 * values are read from params first and the group flag is defaulted. Then the process name, the
 * subject name and nine translated boolean flags are put in a fixed order. The subject is shown
 * differently by type: a group keeps its raw identifier, while a user id is resolved to a real
 * name through AuditTools. The process definition id is likewise turned into a display name
 * through ProcessDef.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Klasa opisująca zdarzenie "upsertProcessProtection"
 */
@Slf4j
public class UpsertProcessProtectionFormatter extends Formatter {

    /**
     * The subject is read from "userName" and the process from "procTypeId". These strings must
     * match the keys the caller puts in params.
     */
    private final String userIdKey = "userName";
    private final String isGroupKey = "isGroup";
    private final String processDefIdKey = "procTypeId";
    private final String viewProcessKey = "viewProcess";
    private final String createProcessKey = "createProcess";
    private final String deleteProcessKey = "deleteProcess";
    private final String statsProcessKey = "statsProcess";
    private final String historyProcessKey = "historyProcess";
    private final String historyCommentsProcessKey = "historyCommentsProcess";
    private final String processDashboardAccessProcessKey = "processDashboardAccessProcess";
    private final String processVisibilityProcessKey = "processVisibilityProcess";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            // The locale is read once and reused for all nine boolean translations, so they are
            // consistent within one entry.
            Locale locale = LocaleContextHolder.getLocale();
            String userId = params.get(this.userIdKey);
            String isGroup = params.get(this.isGroupKey);
            String processDefId = params.get(this.processDefIdKey);
            String viewProcess = params.get(this.viewProcessKey);
            String createProcess = params.get(this.createProcessKey);
            String deleteProcess = params.get(this.deleteProcessKey);
            String statsProcess = params.get(this.statsProcessKey);
            String historyProcess = params.get(this.historyProcessKey);
            String historyCommentsProcess = params.get(this.historyCommentsProcessKey);
            String processDashboardAccessProcess = params.get(this.processDashboardAccessProcessKey);
            String processVisibilityProcess = params.get(this.processVisibilityProcessKey);

            // A missing or blank isGroup is treated as "FALSE", so the subject defaults to a user
            // and gets name resolution below.
            if(StringUtils.isBlank(isGroup)) {
                isGroup = "FALSE";
            }

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), this.getProcessName(processDefId));
            // Boolean.parseBoolean is true only for "true", ignoring case, so any other text such
            // as "1" or "yes" selects the user branch. Example: "TRUE" keeps userId as given,
            // while "FALSE" passes it to getUserRealName.
            if(Boolean.parseBoolean(isGroup)) {
                formattedMap.put(AuditParamsNames.USER_NAME.toString(), userId);
            } else {
                formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
            }
            // The defaulted isGroup is translated, so a blank input is logged as the translation
            // of "FALSE" rather than left empty.
            formattedMap.put(AuditParamsNames.IS_GROUP.toString(), this.translateBooleanValue(isGroup, locale));
            formattedMap.put(AuditParamsNames.VIEW_PROCESS.toString(), this.translateBooleanValue(viewProcess, locale));
            formattedMap.put(AuditParamsNames.CREATE_PROCESS.toString(), this.translateBooleanValue(createProcess, locale));
            formattedMap.put(AuditParamsNames.DELETE_PROCESS.toString(), this.translateBooleanValue(deleteProcess, locale));
            formattedMap.put(AuditParamsNames.PROCESS_STATS.toString(), this.translateBooleanValue(statsProcess, locale));
            formattedMap.put(AuditParamsNames.ALL_PROCESSES_HISTORY.toString(), this.translateBooleanValue(historyProcess, locale));
            formattedMap.put(AuditParamsNames.HISTORY_COMMENTS.toString(), this.translateBooleanValue(historyCommentsProcess, locale));
            formattedMap.put(AuditParamsNames.PROCESS_DASHBOARD_ACCESS.toString(), this.translateBooleanValue(processDashboardAccessProcess, locale));
            formattedMap.put(AuditParamsNames.PROCESS_VISIBILITY.toString(), this.translateBooleanValue(processVisibilityProcess, locale));

            return formattedMap;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return new LinkedHashMap<>();
        }
    }

    /**
     * Builds a ProcessDef from the id and reads its name. A new object is created on each call and
     * nothing is cached here.
     */
    private String getProcessName(String processDefId) {
        ProcessDef processDef = new ProcessDef(processDefId);
        return processDef.getProcessName();
    }

}
