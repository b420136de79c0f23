/*
 * Builds audit entries for a Google API authentication configuration from its id, name and
 * default-configuration flag. Each value is added only when it is not blank. The name and flag
 * pass through the inherited getCustomName, while the id is copied as is.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class GoogleApiAuthenticationFormatter extends Formatter {

	private final String idKey = "id";
	private final String nameKey = "name";
	private final String defaultConfigurationKey = "defaultConfiguration";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		try {
			String id = valuesMap.get(idKey);
			String name = valuesMap.get(nameKey);
			String defaultConfiguration = valuesMap.get(defaultConfigurationKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// Each field is checked on its own, so any mix of present and missing values gives a
			// map with only the present ones. The result may be empty.
			if (StringUtils.isNotBlank(id)) {
				formattedMap.put(AuditParamsNames.CONFIGURATION_ID.name(), id);
			}
			if (StringUtils.isNotBlank(name)) {
				formattedMap.put(AuditParamsNames.CONFIGURATION_NAME.name(), getCustomName(name));
			}
			if (StringUtils.isNotBlank(defaultConfiguration)) {
				formattedMap.put(AuditParamsNames.CONFIGURATION_DEFAULT_CONFIGURATION.name(), getCustomName(defaultConfiguration));
			}
		// The map is returned even when empty, so an empty result can mean no values, not only an
		// error.
		return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
