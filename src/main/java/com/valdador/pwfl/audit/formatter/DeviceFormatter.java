/*
 * Maps the raw device values to four audit entries: id, name, path and size. The id is copied as
 * is, while the name, path and size each go through the inherited getCustomName. Any exception is
 * logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeviceFormatter extends Formatter {

	private final String deviceIdKey = "deviceId";
	private final String deviceNameKey = "deviceName";
	private final String devicePathKey = "devicePath";
	private final String deviceSizeKey = "deviceSize";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		try {
			// The locals are named "event" but hold the device fields read through the matching
			// keys.
			String eventId = valuesMap.get(deviceIdKey);
			String eventName = valuesMap.get(deviceNameKey);
			String eventPath = valuesMap.get(devicePathKey);
			String eventSize = valuesMap.get(deviceSizeKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// Only the id skips getCustomName; the other three values pass through it before
			// display.
			formattedMap.put(AuditParamsNames.DEVICE_ID.toString(), eventId);
			formattedMap.put(AuditParamsNames.DEVICE_NAME.toString(), getCustomName(eventName));
			formattedMap.put(AuditParamsNames.DEVICE_PATH.toString(), getCustomName(eventPath));
			formattedMap.put(AuditParamsNames.DEVICE_SIZE.toString(), getCustomName(eventSize));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
