/*
 * Turns the raw parameters of a link-protection audit entry into an ordered map ready for display.
 * The user id becomes a real name, and the group flag and right level become localized messages.
 * The link id is replaced by the link's name when the LinkService bean finds the link. Any
 * exception is logged and an empty map is returned instead of a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertLinkProtectionFormatter extends Formatter {

    public static Logger log = Logger.getLogger(UpsertLinkProtectionFormatter.class);

    private final String userIdKey = "userName";
    private final String isGroupKey = "isGroup";
    private final String linkIdKey = "linkId";
    private final String rightLevelKey = "rightLevel";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {

        try {

            String userId = map.get(userIdKey);
            String isGroup = map.get(isGroupKey);
            String linkId = map.get(linkIdKey);
            String rightLevel = map.get(rightLevelKey);

            // A blank or missing flag defaults to FALSE, so the message key becomes
            // AUDIT_PARAM_VALUE_FALSE instead of calling toUpperCase on null.
            if (StringUtils.isBlank(isGroup)) {
                isGroup = "FALSE";
            }

            Locale locale = LocaleContextHolder.getLocale();
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
            formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
            formattedMap.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase()), locale));

            LinkService linkService = SpringContext.getBean(LinkService.class);
            // Long.valueOf throws on a null or non-numeric id, which sends the whole result to the
            // empty-map fallback below.
            Link link = linkService.getLink(Long.valueOf(linkId));

            // The output holds either LINK_NAME or LINK_ID, never both, depending on whether the
            // link was found.
            if (link != null) {
                formattedMap.put(AuditParamsNames.LINK_NAME.toString(), link.getName());
            } else {
                formattedMap.put(AuditParamsNames.LINK_ID.toString(), linkId);
            }

            formattedMap.put(AuditParamsNames.RIGHT_LEVEL.toString(), translateRightLevel(rightLevel, locale));

            return formattedMap;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // Reached only after an exception inside the try block.
        return new LinkedHashMap<String, String>();
    }

    /**
     * Only read, modify and delete are translated; any other value, including null, is returned
     * unchanged.
     */
    private String translateRightLevel(String rightLevel, Locale locale) {

        if (StringUtils.equals(rightLevel, "read")) {
            return MessageHelper.getMessage("Odczyt", locale);
        } else if (StringUtils.equals(rightLevel, "modify")) {
            return MessageHelper.getMessage("Modyfikacja", locale);
        } else if (StringUtils.equals(rightLevel, "delete")) {
            return MessageHelper.getMessage("Usuwanie", locale);
        }

        return rightLevel;
    }
}
