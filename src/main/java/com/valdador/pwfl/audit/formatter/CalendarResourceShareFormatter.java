/*
 * Builds the audit parameters for a calendar resource share from a raw map of request values.
 * format reads five fixed input keys and passes each non-blank value through the inherited
 * formatTextValueChange. It stores the result under the name() of the matching AuditParamsNames
 * constant, so the map holds zero to five entries in the order of the checks. Any exception is
 * logged and turned into an empty map instead of reaching the caller.
 */
package com.valdador.pwfl.audit.formatter;

import static com.valdador.pwfl.audit.util.AuditParamsNames.CALENDAR_RESOURCE_SHARE_GROUP;
import static com.valdador.pwfl.audit.util.AuditParamsNames.CALENDAR_RESOURCE_SHARE_ID;
import static com.valdador.pwfl.audit.util.AuditParamsNames.CALENDAR_RESOURCE_SHARE_RESOURCE_GROUP_ID;
import static com.valdador.pwfl.audit.util.AuditParamsNames.CALENDAR_RESOURCE_SHARE_RESOURCE_ID;
import static com.valdador.pwfl.audit.util.AuditParamsNames.CALENDAR_RESOURCE_SHARE_USERNAME;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for build audit parameters with available calendar resource share data
 */
@Slf4j
public class CalendarResourceShareFormatter extends Formatter {

	/**
	 * Input key names; format looks up exactly these strings in the incoming map, so they must
	 * match what the caller puts there.
	 */
	private final String idKey = "id";

	private final String usernameKey = "username";

	private final String groupKey = "group";

	private final String resourceIdKey = "resourceId";

	private final String resourceGroupIdKey = "resourceGroupId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> parameters) {
		try {

			String id = parameters.get(idKey);
			String username = parameters.get(usernameKey);
			String group = parameters.get(groupKey);
			String resourceId = parameters.get(resourceIdKey);
			String resourceGroupId = parameters.get(resourceGroupIdKey);

			LinkedHashMap<String, String> auditParams = new LinkedHashMap<String, String>();

			// isNotBlank is false for null, empty and whitespace-only text, so an id of "  " adds
			// no entry at all.
			if (StringUtils.isNotBlank(id)) {
				auditParams.put(CALENDAR_RESOURCE_SHARE_ID.name(), formatTextValueChange(id));
			}

			if (StringUtils.isNotBlank(username)) {
				auditParams.put(CALENDAR_RESOURCE_SHARE_USERNAME.name(), formatTextValueChange(username));
			}

			if (StringUtils.isNotBlank(group)) {
				auditParams.put(CALENDAR_RESOURCE_SHARE_GROUP.name(), formatTextValueChange(group));
			}

			if (StringUtils.isNotBlank(resourceId)) {
				auditParams.put(CALENDAR_RESOURCE_SHARE_RESOURCE_ID.name(), formatTextValueChange(resourceId));
			}

			if (StringUtils.isNotBlank(resourceGroupId)) {
				auditParams.put(CALENDAR_RESOURCE_SHARE_RESOURCE_GROUP_ID.name(),
						formatTextValueChange(resourceGroupId));
			}

			return auditParams;

		} catch (Exception e) {
			// A null parameters map fails at the first get and ends here, so the caller sees an
			// empty map rather than an exception.
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
}
