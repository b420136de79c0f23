/*
 * Formats the audit entry for a statistics request. The date range is copied as given, and the
 * statistic type code is replaced by its localized title. For the periodic user statistic only,
 * the period code is localized too. Messages come from the MessageSourceAccessor held by the
 * MessageHelper instance. Any exception inside the try is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.support.MessageSourceAccessor;

public class StatsFormatter extends Formatter {
	public static Logger log = Logger.getLogger(StatsFormatter.class);
	
	private final String startDateKey = "startDate";
	private final String endDateKey = "endDate";
	private final String statTypeKey = "statType";
	private final String userStatDayTypeKey = "userStatDayType";
	
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		// Fetched before the try, so a failure here is not caught by this method.
		MessageSourceAccessor messageSource = MessageHelper.getInstance().getMessageSourceAccessor();
		
		try {
			String statType = params.get(statTypeKey);
			String userStatDayType = params.get(userStatDayTypeKey);
			boolean bUseUserStatDayType = false;
			
			// Codes are compared ignoring case; a code outside the list, or a blank one, is stored
			// unchanged.
			if (!StringUtils.isBlank(statType)) {
				if (statType.equalsIgnoreCase("userStat"))
					statType = messageSource.getMessage("Statystyka_uzytkownikow");
				else if (statType.equalsIgnoreCase("userStatPerProcess"))
					statType = messageSource.getMessage("Statystyka_uzytkownikow_w_podziale_na_procesy");
				else if (statType.equalsIgnoreCase("userStatDay")) {
					statType = messageSource.getMessage("Statystyka_okresowa_uzytkownikow");
					// Only this type records the period, so the period entry is added for
					// userStatDay alone.
					bUseUserStatDayType = true;
				}
				else if (statType.equalsIgnoreCase("userStatDayPerProc"))
					statType = messageSource.getMessage("Statystyka_okresowa_uzytkownikow_w_przedziale_na_procesy_i_zadania");
				else if (statType.equalsIgnoreCase("procStat"))
					statType = messageSource.getMessage("Statystyka_procesow");
				else if (statType.equalsIgnoreCase("procStatPerTask"))
					statType = messageSource.getMessage("Statystyka_zadan_w_procesach");
				else if (statType.equalsIgnoreCase("fullStat"))
					statType = messageSource.getMessage("Pelna_statystyka");
			}
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// Dates are passed through without parsing or reformatting.
			formattedMap.put(AuditParamsNames.DATE_FROM.toString(), params.get(startDateKey));
			formattedMap.put(AuditParamsNames.DATE_TO.toString(), params.get(endDateKey));
			
			formattedMap.put(AuditParamsNames.STAT_TYPE_NAME.toString(), statType);
			
			// Skipped when the type was not userStatDay or the period is blank; an unknown period
			// such as "quarter" is stored as received.
			if (bUseUserStatDayType && !StringUtils.isBlank(userStatDayType)) {
				if (userStatDayType.equalsIgnoreCase("day"))
					userStatDayType = messageSource.getMessage("Dzienna");
				else if (userStatDayType.equalsIgnoreCase("week"))
					userStatDayType = messageSource.getMessage("Tygodniowa");
				else if (userStatDayType.equalsIgnoreCase("month"))
					userStatDayType = messageSource.getMessage("Miesieczna");
				else if (userStatDayType.equalsIgnoreCase("year"))
					userStatDayType = messageSource.getMessage("Roczna");
				
				formattedMap.put(AuditParamsNames.USER_STAT_DAY_TYPE_NAME.toString(), userStatDayType);
			}
			
			return formattedMap;
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);

			return new LinkedHashMap<String, String>();
		}
	}
}
