/*
 * Builds details from a resource, a group flag and a plugin id: the resource's real name, a
 * localized message chosen by the flag, and the module's name, or its raw id when no plugin
 * configuration is found. Any exception is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.database.plugin.PluginConfiguration;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.persistence.plugins.PluginConfigurationDAO;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddDeleteModuleRightFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddDeleteModuleRightFormatter.class);

	private final String userIdKey = "resource";
	private final String isGroupKey = "group";
	private final String pluginIdKey = "pluginId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> aMap) {
		try {
			String userId = aMap.get(userIdKey);
			String isGroup = aMap.get(isGroupKey);
			String pluginId = aMap.get(pluginIdKey);
			// A blank or missing flag counts as "FALSE"; the flag is upper-cased into the message
			// key, so "true" looks up "AUDIT_PARAM_VALUE_TRUE".
			if (StringUtils.isBlank(isGroup)) {
				isGroup = "FALSE";
			}
			Locale locale = LocaleContextHolder.getLocale();
			PluginConfiguration plugin = PluginConfigurationDAO.getPlugin(pluginId);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), MessageHelper
					.getOptionalMessage("AUDIT_PARAM_VALUE_".concat(isGroup.toUpperCase()), locale));

			// The two branches write under different keys, MODULE_NAME or MODULE_ID, so the
			// entry's key shows whether the name was resolved.
			if (plugin != null) {
				formattedMap.put(AuditParamsNames.MODULE_NAME.toString(), plugin.getName());
			} else {
				formattedMap.put(AuditParamsNames.MODULE_ID.toString(), pluginId);
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
