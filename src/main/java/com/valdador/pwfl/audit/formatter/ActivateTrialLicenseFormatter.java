/*
 * Copies the trial license start date into the audit map, and adds the finish date only when one
 * is given. Dates stay the strings received and are keyed by the enum constant names. Errors are
 * logged and produce an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j 
public class ActivateTrialLicenseFormatter extends Formatter{

	private final String startDateKey = "startDate";
	private final String finishDateKey = "finishDate";	
	
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String startDate = params.get(startDateKey);
			String finishDate = params.get(finishDateKey);
			LinkedHashMap<String, String> formatedParams = new LinkedHashMap<>();
			formatedParams.put(AuditParamsNames.TRIAL_DATE_START.name(), startDate);
			// The start date is stored even when null, while a blank finish date leaves its key
			// out entirely.
			if(StringUtils.isNotBlank(finishDate)) 
				formatedParams.put(AuditParamsNames.TRIAL_DATE_FINISH.name(), finishDate);
			return formatedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
 	}

}
