/*
 * Turns the parameters of a delegation request into readable details: process and participant
 * names localized for the current locale, the real names of both users, and the two dates copied
 * unchanged. The insertion order of the returned map is the order of the details. Any exception is
 * logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddDelegationFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddDelegationFormatter.class);

	private final String processDefIdKey = "processName";
	private final String participantIdKey = "participantName";
	private final String userIdKey = "usernameId";
	private final String delegatedUserIdKey = "delegatedUserName";
	private final String startDateKey = "startDate";
	private final String finishDateKey = "finishDate";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> aMap) {
		try {
			String processDefId = aMap.get(processDefIdKey);
			String participantId = aMap.get(participantIdKey);
			String userId = aMap.get(userIdKey);
			String delegatedUserId = aMap.get(delegatedUserIdKey);
			// LocaleContextHolder gives the locale bound to the current thread; it is used both
			// for the "*" messages and for the participant lookup.
			Locale locale = LocaleContextHolder.getLocale();
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, locale));
			formattedMap.put(AuditParamsNames.PARTICIPANT_NAME.toString(), getParticipantName(participantId, processDefId, locale));
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			formattedMap.put(AuditParamsNames.DELEGATED_USER_NAME.toString(), AuditTools.getUserRealName(delegatedUserId));
			formattedMap.put(AuditParamsNames.DATE_FROM.toString(), aMap.get(startDateKey));
			formattedMap.put(AuditParamsNames.DATE_TO.toString(), aMap.get(finishDateKey));
			return formattedMap;
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

	
	/**
	 * A "*" process id is not looked up; it is shown as the localized message for key "Wszystkie".
	 * Any other value, null included, goes through ProcessDef.
	 */
	private String getProcessName(String processDefId, Locale locale) {
		if (StringUtils.equals(processDefId, "*")) {
			return MessageHelper.getMessage("Wszystkie", locale);
		}
		ProcessDef processDef = new ProcessDef(processDefId);
		return processDef.getProcessName();		
	}
	
	/**
	 * A "*" participant is shown as the message for key "Wszyscy". Otherwise the name is read for
	 * the package that defines the process, passing a key scoped to the process and one scoped to
	 * the package only; with no package found the name is "".
	 */
	private String getParticipantName(String participantId, String processDefId, Locale locale) {
		if (StringUtils.equals(participantId, "*")) {
			return MessageHelper.getMessage("Wszyscy", locale);
		}		
		I18Nxpdl xpdl = new I18Nxpdl(locale);
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
		if (StringUtils.isBlank(packageId)) {
			return "";
		}
		return xpdl.getString(
				XpdlKey.forPackage(packageId).forProcess(processDefId).forParticipant(participantId).getKey(),
				XpdlKey.forPackage(packageId).forParticipant(participantId).getKey());
	}
}
