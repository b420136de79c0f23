/*
 * Maps the raw directory values to six audit entries in a fixed order. Id is first, then name,
 * size, threshold, root directory and device. The id is copied unchanged, and every other value
 * passes through the inherited getCustomName. Any exception is logged and an empty map is
 * returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DirectoryFormatter extends Formatter {

	private final String directoryIdKey = "directoryId";
	private final String directoryNameKey = "directoryName";
	private final String directorySizeKey = "directorySize";
	private final String directoryThresholdKey = "directoryThreshold";
	private final String rootDirectoryKey = "rootDirectory";
	/**
	 * Read from the "device" key but written out under the DEVICE_NAME label.
	 */
	private final String deviceKey = "device";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> valuesMap) {
		try {
			String eventId = valuesMap.get(directoryIdKey);
			String eventName = valuesMap.get(directoryNameKey);
			String eventSize = valuesMap.get(directorySizeKey);
			String eventThreshold = valuesMap.get(directoryThresholdKey);
			String eventRootDirectory = valuesMap.get(rootDirectoryKey);
			String eventDevice = valuesMap.get(deviceKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// The directory id goes in raw, unlike the other fields, which all go through
			// getCustomName.
			formattedMap.put(AuditParamsNames.DIRECTORY_ID.toString(), eventId);
			formattedMap.put(AuditParamsNames.DIRECTORY_NAME.toString(), getCustomName(eventName));
			formattedMap.put(AuditParamsNames.DIRECTORY_SIZE.toString(), getCustomName(eventSize));
			formattedMap.put(AuditParamsNames.DIRECTORY_THRESHOLD.toString(), getCustomName(eventThreshold));
			formattedMap.put(AuditParamsNames.ROOT_DIRECTORY.toString(), getCustomName(eventRootDirectory));
			// Shares the DEVICE_NAME label with DeviceFormatter, so both audits show the device
			// under the same heading.
			formattedMap.put(AuditParamsNames.DEVICE_NAME.toString(), getCustomName(eventDevice));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<>();
	}

}
