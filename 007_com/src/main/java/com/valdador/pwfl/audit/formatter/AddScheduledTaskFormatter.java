/*
 * Turns the raw parameters of a scheduled task audit entry into an ordered map of labels and
 * values in the current user's language. The format method copies the plain fields through and
 * builds the period text with buildPeriod. It replaces the active and history flags with localized
 * messages once validateOnOffValue has given blank ones a default. Both methods read the locale
 * from LocaleContextHolder, so they follow the locale bound to the calling thread. Any exception
 * is logged, and an empty map is returned instead of a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Formatter dodawania zadania
 */
public class AddScheduledTaskFormatter extends Formatter {	
	public static Logger log = Logger.getLogger(AddScheduledTaskFormatter.class); 
	
	/**
	 * These are the keys looked up in the raw map, so they must match the parameter names stored
	 * with the audit entry.
	 */
	private final String classnameKey 			= "classname";
	private final String methodKey 				= "method";
	private final String nameKey 				= "name";
	private final String descriptionKey 		= "description";
	private final String categoryKey 			= "categoryName";
	private final String firstRunKey			= "firstRun";
	private final String periodValueKey 		= "periodValue";
	private final String periodUnitKey 			= "periodUnit";
	private final String activeKey 				= "active";
	private final String saveHistoryKey 		= "savehistory";
	
	public LinkedHashMap<String,String> format(HashMap<String, String> rawData) {
		try{
			String periodValue 	= rawData.get(periodValueKey);
			String periodUnit 	= rawData.get(periodUnitKey);
			String active		= rawData.get(activeKey);
			String saveHistory  = rawData.get(saveHistoryKey);
			// Defaulting runs before toUpperCase below, so a missing flag cannot throw there; for
			// example null becomes OFF and selects the key AUDIT_PARAM_VALUE_OFF.
			active				= validateOnOffValue(active);
			saveHistory			= validateOnOffValue(saveHistory);
			Locale locale = LocaleContextHolder.getLocale();
			
			// Insertion order is kept, so the order of these puts is the order of the entries in
			// the returned map.
			LinkedHashMap<String,String> formattedMap = new LinkedHashMap<String,String>();
			formattedMap.put(AuditParamsNames.CLASSNAME.toString(), rawData.get(classnameKey));
			formattedMap.put(AuditParamsNames.METHOD.toString(), rawData.get(methodKey));
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_NAME.toString(), rawData.get(nameKey));
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_DESCR.toString(), rawData.get(descriptionKey));
			formattedMap.put(AuditParamsNames.CATEGORY.toString(), rawData.get(categoryKey));
			// The first run value is passed through as stored, without any date formatting.
			formattedMap.put(AuditParamsNames.FIRST_RUN.toString(), rawData.get(firstRunKey));
			formattedMap.put(AuditParamsNames.PERIOD.toString(), buildPeriod(periodValue,periodUnit));			
			formattedMap.put(AuditParamsNames.ACTIVE.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(active.toUpperCase()),locale)); /*zamiana wartosci parametru ON/OFF na wiadomosc w aktualnym jezyku uzytkownika */
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_SAVE_HISTORY.toString(), MessageHelper.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(saveHistory.toUpperCase()),locale)); /* zamiana wartosci parametru ON/OFF na wiadomosc w aktualnym jezyku uzytkownika */
			return formattedMap;
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
			return new LinkedHashMap<String, String>();	
	}
	
	/**
	 * Tworzy czytelna dla uzytkownika postac parametru cykliczne wykonywanie w aktualnym jezyku interfejsu
	 * 
	 * @param periodValue wartosc okresu
	 * @param periodUnit jednostka okresu (minuty, godziny, dni, miesiace)
	 * @return Czytelna dla uzytkownika postac parametru cykliczne wykonywanie
	 */
	private String buildPeriod(String periodValue, String periodUnit){
		String translatedPeriodUnit = "";
		Locale locale = LocaleContextHolder.getLocale();
		// Only the four known unit codes are translated through message keys, and the match is
		// exact and case-sensitive, so a unit such as "Hour" falls to the final branch.
		if(StringUtils.equals(periodUnit, "minute")){
			translatedPeriodUnit = MessageHelper.getOptionalMessage("minuty",locale);
		}
		else if(StringUtils.equals(periodUnit, "hour")){
			translatedPeriodUnit = MessageHelper.getOptionalMessage("godziny",locale);
		}
		else if(StringUtils.equals(periodUnit, "day")){
			translatedPeriodUnit = MessageHelper.getOptionalMessage("dni",locale);
		}
		else if(StringUtils.equals(periodUnit, "month")){
			translatedPeriodUnit = MessageHelper.getOptionalMessage("Miesiace_30_dni",locale);
		}
		else{
			// Any other unit is shown untranslated as received; a null unit is shown as "null".
			translatedPeriodUnit = String.valueOf(periodUnit);
		}
		// For example periodValue "5" and unit "day" give "5 " followed by the message for key
		// dni; a null periodValue is rendered as the text null by string concatenation.
		return periodValue+" "+translatedPeriodUnit;
	}
	
	/**
	 * Null, empty and whitespace-only input becomes OFF and any other value is returned unchanged,
	 * so "on" stays lowercase until the caller upper-cases it.
	 */
	private String validateOnOffValue(String value){
		if(StringUtils.isBlank(value)){
			value = "OFF";
		}
		return value;
		
	}
}
