/*
 * Builds the ordered, display-ready parameter map for a notification audit entry. A map holding
 * both the recipientType and recipient keys is treated as a create action. In that case process
 * and activity names come from ActivityDef, and the activity, recipient type and recipient are
 * added to the output. Otherwise only the process name is resolved, through ProcessDef. Condition,
 * recipient type and the recipient-performer flag are turned into localized messages, and any
 * exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertNotificationFormatter extends Formatter {

    public static Logger log = Logger.getLogger(UpsertNotificationFormatter.class);

    private final String nameKey = "name";
    private final String subjectKey = "subject";
    private final String processDefIdKey = "procDefId";
    private final String pathKey = "path";
    private final String conditionKey = "condition";
    private final String valueKey = "value";
    private final String activityDefIdKey = "activity";
    private final String recipientTypeKey = "recipientType";
    private final String recipientKey = "recipient";
    private final String recipientPerformerKey = "recipientPerformer";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {

        try {

            String name = map.get(nameKey);
            String subject = map.get(subjectKey);
            String processDefId = map.get(processDefIdKey);
            String path = map.get(pathKey);
            String condition = map.get(conditionKey);
            String value = map.get(valueKey);
            String activityDefId = map.get(activityDefIdKey);
            String recipientPerformer = map.get(recipientPerformerKey);

            String processName = "";
            String activityName = "";            

            // Create actions already carry definition ids for both process and activity, so both
            // names are resolved in one lookup.
            if (isCreateAction(map)) {
                ActivityDef ad = new ActivityDef();
                ad.resolveProcessAndActivityNames(processDefId, activityDefId);
                processName = ad.getProcessName();
                activityName = ad.getActivityName();
            } else {
                processName = getProcessName(processDefId);
            }

            // The default depends on the action: a create map gets FALSE, any other map gets OFF.
            // For example, an update without recipientPerformer looks up AUDIT_PARAM_VALUE_OFF.
            if (StringUtils.isBlank(recipientPerformer)) {
                if (isCreateAction(map)) {
                    recipientPerformer = "FALSE";
                } else {
                    recipientPerformer = "OFF";
                }
            }

            Locale locale = LocaleContextHolder.getLocale();
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
            // LinkedHashMap insertion order fixes the display order: process, the notification
            // fields, the create-only fields, then the performer flag last.
            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), processName);
            formattedMap.put(AuditParamsNames.NOTIFICATION_NAME.toString(), name);
            formattedMap.put(AuditParamsNames.NOTIFICATION_SUBJECT.toString(), subject);
            formattedMap.put(AuditParamsNames.NOTIFICATION_PATH.toString(), path);
            formattedMap.put(AuditParamsNames.NOTIFICATION_CONDITION.toString(), translateCondition(condition, locale));
            formattedMap.put(AuditParamsNames.NOTIFICATION_VALUE.toString(), value);

            if (isCreateAction(map)) {

                formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityName);

                // Read here rather than at the top because these values only appear in the output
                // of create actions.
                String recipientType = map.get(recipientTypeKey);
                String recipient = map.get(recipientKey);
                formattedMap.put(AuditParamsNames.RECIPIENT_TYPE.toString(), translateRecipientType(recipientType, locale));
                formattedMap.put(AuditParamsNames.RECIPIENT.toString(), recipient);
            }

            formattedMap.put(AuditParamsNames.IS_RECIPIENT_PERFORMER.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(recipientPerformer.toUpperCase())));

            return formattedMap;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return new LinkedHashMap<String, String>();
    }

    /**
     * Decided by key presence, not by value, so a key mapped to null still counts. A map with
     * recipientType but no recipient is not a create action.
     */
    private boolean isCreateAction(HashMap<String, String> map) {
        return map.containsKey(recipientTypeKey) && map.containsKey(recipientKey);
    }

    /**
     * ProcessDef resolves the name in its constructor and falls back to the id itself when the
     * lookup fails.
     */
    private String getProcessName(String processDefId) {
        ProcessDef pd = new ProcessDef(processDefId);
        return pd.getProcessName();
    }

    /**
     * Only create, end and deadline are translated; any other condition, including null, is
     * returned unchanged.
     */
    private String translateCondition(String condition, Locale locale) {

        if (StringUtils.equals(condition, "create")) {
            return MessageHelper.getMessage("Utworzenie", locale);
        } else if (StringUtils.equals(condition, "end")) {
            return MessageHelper.getMessage("Zakonczenie", locale);
        } else if (StringUtils.equals(condition, "deadline")) {
            return MessageHelper.getMessage("Przekroczenie_podanego_terminu", locale);
        }

        return condition;
    }

    /**
     * Six known recipient types map to message keys; any other value, including null, passes
     * through unchanged.
     */
    private String translateRecipientType(String recipientType, Locale locale) {

        if (StringUtils.equals(recipientType, "user")) {
            return MessageHelper.getMessage("Uzytkownik", locale);
        } else if (StringUtils.equals(recipientType, "group")) {
            return MessageHelper.getMessage("Grupa", locale);
        } else if (StringUtils.equals(recipientType, "participant")) {
            return MessageHelper.getMessage("Wykonawca", locale);
        } else if (StringUtils.equals(recipientType, "allparticipants")) {
            return MessageHelper.getMessage("Wykonawcy", locale);
        } else if (StringUtils.equals(recipientType, "position")) {
            return MessageHelper.getMessage("Stanowisko", locale);
        } else if (StringUtils.equals(recipientType, "participanthigherposition")) {
            return MessageHelper.getMessage("Przelozony", locale);
        }

        return recipientType;
    }
}
