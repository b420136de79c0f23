/*
 * Converts the raw settings of an updated password policy profile into an ordered audit display
 * map with fifteen entries. Each value is read by key from the input map and stored under an
 * AuditParamsNames constant's toString() in one of three ways: unchanged, through the inherited
 * ensureTextValueNotNull, or through the inherited translateBooleanValue together with the request
 * locale. Every entry is inserted whether or not its input was present, so the key set is fixed
 * while some values may be null. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class PasswordPolicyUpdateFormatter extends Formatter {
    /**
     * Each field name is the input key followed by "Key", which is why the field for the
     * profileKey input has a doubled name.
     */
    private final String profileKeyKey = "profileKey";
    private final String changePasswordTimeKey = "changePasswordTime";
    private final String minPasswordLengthKey = "minPasswordLength";
    private final String maxPasswordLengthKey = "maxPasswordLength";
    private final String requireVariableLetterSizeKey = "requireVariableLetterSize";
    private final String requireNumbersKey = "requireNumbers";
    private final String requireSpecialCharactersKey = "requireSpecialCharacters";
    private final String numberOfRememberedBackPasswordsKey = "numberOfRememberedBackPasswords";
    private final String blockAfterLoginAttemptsKey = "blockAfterLoginAttempts";
    private final String unblockAfterKey = "unblockAfter";
    private final String sendUnblockingEmailKey = "sendUnblockingEmail";
    private final String forcePassChangeKey = "forcePassChange";
    private final String allowUniversalPasswordLoginKey = "allowUniversalPasswordLogin";
    private final String checkPasswordAgainstDictionaryKey = "checkPasswordAgainstDictionary";
    private final String requireMFAKey = "requireMFA";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String profileKey = map.get(profileKeyKey);
            String changePasswordTime = map.get(changePasswordTimeKey);
            String minPasswordLength = map.get(minPasswordLengthKey);
            String maxPasswordLength = map.get(maxPasswordLengthKey);
            String requireVariableLetterSize = map.get(requireVariableLetterSizeKey);
            String requireNumbers = map.get(requireNumbersKey);
            String requireSpecialCharacters = map.get(requireSpecialCharactersKey);
            String numberOfRememberedBackPasswords = map.get(numberOfRememberedBackPasswordsKey);
            String blockAfterLoginAttempts = map.get(blockAfterLoginAttemptsKey);
            String unblockAfter = map.get(unblockAfterKey);
            String sendUnblockingEmail = map.get(sendUnblockingEmailKey);
            String forcePassChange = map.get(forcePassChangeKey);
            String allowUniversalPasswordLogin = map.get(allowUniversalPasswordLoginKey);
            String checkPasswordAgainstDictionary = map.get(checkPasswordAgainstDictionaryKey);
            String requireMFA = map.get(requireMFAKey);
            // The locale is read once from Spring's thread-bound LocaleContextHolder, so every
            // boolean translation in this call uses the same locale, the one of the thread running
            // the formatter.
            Locale locale = LocaleContextHolder.getLocale();
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // Profile key, minimum length and maximum length are stored as received, so a missing
            // one appears as a null value, whereas the other text settings go through
            // ensureTextValueNotNull.
            formattedMap.put(AuditParamsNames.PROFILEKEY.toString(), profileKey);
            formattedMap.put(AuditParamsNames.CHANGEPASSWORDTIME.toString(), ensureTextValueNotNull(changePasswordTime));
            formattedMap.put(AuditParamsNames.MINPASSWORDLENGTH.toString(), minPasswordLength);
            formattedMap.put(AuditParamsNames.MAXPASSWORDLENGTH.toString(), maxPasswordLength);
            // The three character-class requirements are passed with the locale to
            // translateBooleanValue, as are the later flag settings from sending the unblocking
            // email onward.
            formattedMap.put(AuditParamsNames.REQUIREVARIABLELETTERSIZE.toString(), translateBooleanValue(requireVariableLetterSize, locale));
            formattedMap.put(AuditParamsNames.REQUIRENUMBERS.toString(), translateBooleanValue(requireNumbers, locale));
            formattedMap.put(AuditParamsNames.REQUIRESPECIALCHARACTERS.toString(), translateBooleanValue(requireSpecialCharacters, locale));
            // The remembered-password count, login-attempt limit and unblock delay go through
            // ensureTextValueNotNull, like the change-password time above.
            formattedMap.put(AuditParamsNames.NUMBEROFREMEMBEREDBACKPASSWORDS.toString(), ensureTextValueNotNull(numberOfRememberedBackPasswords));
            formattedMap.put(AuditParamsNames.BLOCKAFTERLOGINATTEMPTS.toString(), ensureTextValueNotNull(blockAfterLoginAttempts));
            formattedMap.put(AuditParamsNames.UNBLOCKAFTER.toString(), ensureTextValueNotNull(unblockAfter));
            formattedMap.put(AuditParamsNames.SENDUNBLOCKINGEMAIL.toString(), translateBooleanValue(sendUnblockingEmail, locale));
            formattedMap.put(AuditParamsNames.FORCEPASSCHANGE.toString(), translateBooleanValue(forcePassChange, locale));
            formattedMap.put(AuditParamsNames.ALLOW_UNIVERSAL_PASSWORD_LOGIN.toString(), translateBooleanValue(allowUniversalPasswordLogin, locale));
            formattedMap.put(AuditParamsNames.CHECK_PASSWORD_AGAINST_DICTIONARY.toString(), translateBooleanValue(checkPasswordAgainstDictionary, locale));
            // REQUIRE_MFA is inserted last, so it is the final entry when the map is iterated.
            formattedMap.put(AuditParamsNames.REQUIRE_MFA.toString(), translateBooleanValue(requireMFA, locale));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
