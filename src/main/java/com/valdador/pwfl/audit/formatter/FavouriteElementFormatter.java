/*
 * Builds the audit entries for a favourites element. It writes the set id, the element id if not
 * blank, and the element name translated through I18NCustom. It then adds the element type and the
 * parameter if not blank, followed by the counted flag. The type is replaced by its registry
 * description when FavouritesRegistry has a definition for that type and parameter pair. Any
 * exception is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.favourites.FavouritesRegistry;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
@SuppressWarnings("deprecation")
public class FavouriteElementFormatter extends Formatter {
	private final String favouriteSetIdKey = "FAVOURITE_SET_ID";
	private final String favouriteElementIdKey = "FAVOURITE_ELEMENT_ID";
	private final String favouriteElementNameKey = "FAVOURITE_ELEMENT_NAME";
	private final String favouriteElementTypeKey = "FAVOURITE_ELEMENT_TYPE";
	private final String favouriteElementParameterKey = "FAVOURITE_ELEMENT_PARAMETER";
	private final String favouriteElementCountedKey = "FAVOURITE_ELEMENT_COUNTED";

	/**
	 * The bean is fetched from the Spring context when the instance is created. The formatter must
	 * therefore be built only after that context is available.
	 */
	private FavouritesRegistry favouritesRegistry = SpringContext.getBean(FavouritesRegistry.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

			// Labels here use name() rather than toString(), unlike most of the formatters above.
			formattedMap.put(AuditParamsNames.FAVOURITE_SET_ID.name(), valuesMap.get(favouriteSetIdKey));
			String elementId = valuesMap.get(favouriteElementIdKey);
			// The element id is optional; a blank or missing id leaves the entry out instead of
			// storing an empty value.
			if (StringUtils.isNotBlank(elementId)) {
				formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_ID.name(), elementId);
			}

			// The stored name is treated as a translation key and resolved for the current request
			// locale.
			formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_NAME.name(), getTranslatedName(valuesMap.get(favouriteElementNameKey)));

			String type = valuesMap.get(favouriteElementTypeKey);
			String parameter = valuesMap.get(favouriteElementParameterKey);
			// Type and parameter together pick the definition, so the same type with another
			// parameter may resolve to another description.
			Definition definition = favouritesRegistry.getDefinition(type, parameter);
			// With no matching definition, the raw type string is shown.
			if (definition == null) {
				formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_TYPE.name(), type);
			} else {
				formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_TYPE.name(), definition.getTypeDescription());
			}
			// The parameter is used for the lookup above whether blank or not, but written out
			// only when it has text.
			if (StringUtils.isNotBlank(parameter)) {
				formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_PARAMETER.name(), parameter);
			}

			// The counted flag is translated with the current locale from LocaleContextHolder.
			formattedMap.put(AuditParamsNames.FAVOURITE_ELEMENT_COUNTED.name(),
					translateBooleanValue(valuesMap.get(favouriteElementCountedKey), LocaleContextHolder.getLocale()));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

	/**
	 * A new I18NCustom is built for each call, bound to the locale current at that moment.
	 */
	private String getTranslatedName(String name) {
		I18NCustom i18n = new I18NCustom(LocaleContextHolder.getLocale());
		return i18n.getStringSilent(name);
	}
}
