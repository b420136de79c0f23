/*
 * Builds audit entries for a translations import: file format, the localized name of the
 * translation type, and the added and modified counts. The type must name a TranslationType
 * constant. Its translation key is looked up through MessageHelper. Missing counts default to
 * zero.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.configuration.dto.translations.TranslationType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ImportTranslationsFormatter extends Formatter {

	private final String fileFormatKey = "fileFormat";
	private final String translationTypeKey = "translationType";
	private final String addedCountKey = "addedCount";
	private final String modifiedCountKey = "modifiedCount";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		try {
			String fileFormat = valuesMap.get(fileFormatKey);
			// A missing or unknown translation type makes valueOf throw. The catch then returns an
			// empty map, dropping the counts and format too.
			TranslationType translationType = TranslationType.valueOf(valuesMap.get(translationTypeKey));

			// A null count becomes 0, so "addedCount" absent gives "0" in the output. A
			// non-numeric string such as "abc" instead throws and empties the result.
			int addedCount = valuesMap.get(addedCountKey) != null ? Integer.parseInt(valuesMap.get(addedCountKey)) : 0;
			int modifiedCount = valuesMap.get(modifiedCountKey) != null ? Integer.parseInt(valuesMap.get(modifiedCountKey)) : 0;

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.FILE_FORMAT.name(), fileFormat);
			// The type is shown by its message text, not by the enum constant name.
			formattedMap.put(AuditParamsNames.TRANSLATION_TYPE.name(), MessageHelper.getMessage(translationType.getTranslationKey()));
			// The parsed int is turned back into text, so a stored value like "007" comes out as
			// "7".
			formattedMap.put(AuditParamsNames.ADDED_TRANSLATIONS_COUNT.name(), String.valueOf(addedCount));
			formattedMap.put(AuditParamsNames.MODIFIED_TRANSLATIONS_COUNT.name(), String.valueOf(modifiedCount));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
