/*
 * Turns the raw parameter map of a user-settings update into an ordered audit map keyed by
 * AuditParamsNames labels. Each of ten known input keys is checked in turn. A key is copied across
 * only when its value is non-blank, so settings that are absent or sent empty are left out instead
 * of being logged as empty entries. Values pass through unchanged; only the keys are renamed.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UpdateUserSettingsFormatter extends Formatter {

    /**
     * Input keys read from params. A field name does not always match the audit label it feeds:
     * templateKey feeds SKIN and notifsKey feeds NOTIFICATIONS.
     */
    private final String usernamesKey = "usernames";
    private final String languageKey = "language";
    private final String pageSizeKey = "pageSize";
    private final String defaultViewKey = "defaultView";
    private final String notifsKey = "notifs";
    private final String emailsKey = "emails";
    private final String taskAvatarKey = "taskAvatar";
    private final String viewAvatarKey = "viewAvatar";
    private final String templateKey = "template";
    private final String compactTemplateKey = "compactTemplate";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> params) {
        try {
            // LinkedHashMap keeps insertion order, so the audit output lists entries in the order
            // of the checks below, not in the order of the input HashMap.
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

            // isNotBlank rejects null, "" and whitespace-only values, so a missing key and a key
            // sent as "  " are both skipped.
            if (StringUtils.isNotBlank(params.get(languageKey))) {
                formattedMap.put(AuditParamsNames.LANGUAGE.toString(), params.get(languageKey));
            }
            if (StringUtils.isNotBlank(params.get(pageSizeKey))) {
                formattedMap.put(AuditParamsNames.PAGE_SIZE.toString(), params.get(pageSizeKey));
            }
            if (StringUtils.isNotBlank(params.get(defaultViewKey))) {
                formattedMap.put(AuditParamsNames.DEFAULT_VIEW.toString(), params.get(defaultViewKey));
            }
            if (StringUtils.isNotBlank(params.get(notifsKey))) {
                formattedMap.put(AuditParamsNames.NOTIFICATIONS.toString(), params.get(notifsKey));
            }
            if (StringUtils.isNotBlank(params.get(emailsKey))) {
                formattedMap.put(AuditParamsNames.EMAILS.toString(), params.get(emailsKey));
            }
            if (StringUtils.isNotBlank(params.get(taskAvatarKey))) {
                formattedMap.put(AuditParamsNames.TASK_AVATAR.toString(), params.get(taskAvatarKey));
            }
            if (StringUtils.isNotBlank(params.get(viewAvatarKey))) {
                formattedMap.put(AuditParamsNames.VIEW_AVATAR.toString(), params.get(viewAvatarKey));
            }
            // usernames is checked after the avatar settings, so it appears late in the output
            // even though its key is declared first.
            if (StringUtils.isNotBlank(params.get(usernamesKey))) {
                formattedMap.put(AuditParamsNames.USERNAMES.toString(), params.get(usernamesKey));
            }
            if (StringUtils.isNotBlank(params.get(templateKey))) {
                formattedMap.put(AuditParamsNames.SKIN.toString(), params.get(templateKey));
            }
            if (StringUtils.isNotBlank(params.get(compactTemplateKey))) {
                formattedMap.put(AuditParamsNames.COMPACT_TEMPLATE.toString(), params.get(compactTemplateKey));
            }

            return formattedMap;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return new LinkedHashMap<>();
        }
    }
}
