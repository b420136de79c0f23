/*
 * Copies the user fields submitted when a user is added into an ordered audit map under
 * AuditParamsNames keys. Only the self-password-assignment flag is translated, using the current
 * locale. An exception anywhere is logged and produces an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class AddUserFormatter extends Formatter {

	/**
	 * Input-map keys. The field userIdKey holds the key "userName".
	 */
	private final String userIdKey = "userName";
	private final String userFirstNameKey = "userFirstName";
	private final String userLastNameKey = "userLastName";
	private final String userEmailKey = "userEmail";
	private final String userNumberKey = "userNumber";
	private final String userGroupNameKey = "userGroupName";
	private final String userPositionsNameKey = "userPositionsName";
	private final String selfPasswordAssignKey = "selfPasswordAssign";

	/**
	 * Every output key is written whether or not its input key was present, so a missing field
	 * shows up with a null value instead of being left out. The order of the puts is the order of
	 * the audit entries.
	 */
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> hashMap) {
		
		try {
			
			String userId = hashMap.get(userIdKey);
			String userFirstName = hashMap.get(userFirstNameKey);
			String userLastName = hashMap.get(userLastNameKey);
			String userEmail = hashMap.get(userEmailKey);
			String userNumber = hashMap.get(userNumberKey);
			String userGroupName = hashMap.get(userGroupNameKey);
			String userPositionsName = hashMap.get(userPositionsNameKey);
			String selfPasswordAssign = hashMap.get(selfPasswordAssignKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// The user name (form field userName) is shown under the USERNAME key.
			formattedMap.put(AuditParamsNames.USERNAME.toString(), userId);
			formattedMap.put(AuditParamsNames.USERFIRSTNAME.toString(), userFirstName);
			formattedMap.put(AuditParamsNames.USERLASTNAME.toString(), userLastName);
			formattedMap.put(AuditParamsNames.USEREMAIL.toString(), userEmail);
			formattedMap.put(AuditParamsNames.USERNUMBER.toString(), userNumber);
			formattedMap.put(AuditParamsNames.USERGROUPNAME.toString(), userGroupName);
			formattedMap.put(AuditParamsNames.USERPOSITIONSNAME.toString(), userPositionsName);
			// The flag is the one value not copied verbatim. The locale is taken from
			// LocaleContextHolder for the current thread at the moment of the call.
			formattedMap.put(AuditParamsNames.SELFPASSWORDASSIGN.toString(),
					translateBooleanValue(selfPasswordAssign, LocaleContextHolder.getLocale()));
			return formattedMap;
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}

	}

}
