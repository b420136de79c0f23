package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.form.FormatterHandler;
import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Default formatter that passes every event parameter through unchanged.
 */
public class Formatter implements FormatterHandler{
    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        // Iteration order follows the source HashMap and is not defined.
        return new LinkedHashMap<String,String>(eventParams);
    }

    /** Separator of the old and the new value of a changed parameter ("old;new"). */
    protected static final String CHANGE_SEPARATOR = ";";

    /**
     * A changed value, stored as "old;new", shown as "old > new"; any other value as it is.
     */
    protected String formatTextValueChange(String value) {
        return formatTextValueChange(value, CHANGE_SEPARATOR, Function.identity());
    }

    /** As {@link #formatTextValueChange(String)}, each side shown through the translator. */
    protected String formatTextValueChange(String value, Function<String, String> translator) {
        return formatTextValueChange(value, CHANGE_SEPARATOR, translator);
    }

    /** As {@link #formatTextValueChange(String)} for values that hold ";" themselves: old and new split by the given separator. */
    protected String formatTextValueChange(String value, String separator) {
        return formatTextValueChange(value, separator, Function.identity());
    }

    private String formatTextValueChange(String value, String separator, Function<String, String> translator) {
        if (value == null) {
            return null;
        }
        String[] values = StringUtils.splitByWholeSeparatorPreserveAllTokens(value, separator);
        if (values.length != 2) {
            return translator.apply(value);
        }
        return String.format("%s > %s", translator.apply(values[0]), translator.apply(values[1]));
    }

    /**
     * A flag shown as the message AUDIT_PARAM_VALUE_TRUE/FALSE; a blank value is false. A changed
     * flag ("old;new") shows both sides.
     */
    protected String translateBooleanValue(String value, Locale locale) {
        return formatTextValueChange(StringUtils.isBlank(value) ? "false" : value,
                v -> MessageHelper.getMessage("AUDIT_PARAM_VALUE_" + (StringUtils.isBlank(v) ? "FALSE" : v.toUpperCase()), locale));
    }

    /** A name the users gave, in its custom translation for the current language; the name itself when it has none. */
    protected String getCustomName(String name) {
        if (name == null) {
            return null;
        }
        return new I18NCustom(LocaleContextHolder.getLocale()).getStringSilent(name);
    }

    /** A value of the program's own (a type, a format), in the program's messages; the value itself when it has none. */
    protected String getTranslatedCustomName(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        return translateOptional(value, value);
    }

    /**
     * Units or positions given as "symbol:name", several separated by ",", shown "symbol - name"
     * (the way positions are listed elsewhere), joined by ", ".
     */
    protected String buildSymbolAndName(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        return Stream.of(value.split(","))
                .map(String::trim)
                .map(entry -> {
                    int colon = entry.indexOf(':');
                    return colon < 0 ? entry : entry.substring(0, colon) + " - " + getCustomName(entry.substring(colon + 1));
                })
                .collect(Collectors.joining(", "));
    }

    /** As {@link #buildSymbolAndName}, a change "old;new" shown "old > new". */
    protected String buildSymbolAndNameChange(String value) {
        return formatTextValueChange(value, this::buildSymbolAndName);
    }

    /** The value, or "" for none. */
    protected String ensureTextValueNotNull(String value) {
        return StringUtils.defaultString(value);
    }

    /** The process's name in the translator's language; its own name (or the id) when it has no translation. */
    protected String getProcessName(String processDefId, I18Nxpdl xpdl) {
        if (StringUtils.isBlank(processDefId)) {
            return processDefId;
        }
        String processName = new ProcessDef(processDefId).getProcessName();
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
        if (StringUtils.isBlank(packageId)) {
            return processName;
        }
        String key = XpdlKey.forPackage(packageId).forProcess(processDefId).getKey();
        String translated = xpdl.getStringSilent(key);
        return StringUtils.equals(key, translated) ? processName : translated;
    }

    /** The translated name of a process variable (data field of the process, else of its package); the name itself when it has none. */
    protected String translateReplacementVariableName(String processDefId, String variableName) {
        if (StringUtils.isBlank(processDefId) || StringUtils.isBlank(variableName)) {
            return variableName;
        }
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
        if (StringUtils.isBlank(packageId)) {
            return variableName;
        }
        String key = XpdlKey.forPackage(packageId).forProcess(processDefId).forDataField(variableName).getKey();
        String fallbackKey = XpdlKey.forPackage(packageId).forDataField(variableName).getKey();
        String translated = new I18Nxpdl(LocaleContextHolder.getLocale()).getString(key, fallbackKey);
        return StringUtils.equals(key, translated) ? variableName : translated;
    }

    /** The kind of user data (USERNAME, FULLNAME, EMAIL) in the current language. */
    protected String translateUserInfoType(String userInfoType) {
        if (StringUtils.isBlank(userInfoType)) {
            return userInfoType;
        }
        return translateOptional("AUDIT_PARAM_VALUE_" + userInfoType.toUpperCase(), userInfoType);
    }

    /** The plan mode of a scheduled task (RUN_ONCE, PERIODIC, ...) in the current language. */
    protected String translatePlanMode(String planMode) {
        if (StringUtils.isBlank(planMode)) {
            return planMode;
        }
        return translateOptional("AUDIT_PARAM_VALUE_" + planMode.toUpperCase(), planMode);
    }

    private static String translateOptional(String key, String fallback) {
        String message = MessageHelper.getOptionalMessage(key, LocaleContextHolder.getLocale());
        return StringUtils.equals(key, message) ? fallback : message;
    }
}
