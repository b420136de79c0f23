package com.valdador.pwfl.administration.configuration;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;

/**
 * Typed read access to the system parameters: the value set in the program's configuration
 * (the properties the listener hands to the workflow engine at start), else the parameter's
 * default.
 */
public final class SystemProperties {

	private SystemProperties() {
	}

	/** The value as text (surrounding quotes, as the configuration may write them, removed); null when unset. */
	public static String getString(DefinedSystemParameter parameter) {
		String value = read(parameter);
		if (value == null) {
			return null;
		}
		value = value.trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	/** True only for "true" (any case); false when unset. */
	public static Boolean getBoolean(DefinedSystemParameter parameter) {
		return Boolean.parseBoolean(getString(parameter));
	}

	/** The value as a number; null when unset or blank. */
	public static Long getLong(DefinedSystemParameter parameter) {
		String value = getString(parameter);
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new IllegalStateException("System parameter " + parameter.getKey() + " is not a number: " + value, e);
		}
	}

	/** A password parameter, as configured. */
	public static String getPassword(DefinedSystemParameter parameter) {
		return getString(parameter);
	}

	private static String read(DefinedSystemParameter parameter) {
		Properties config = Shark.getInstance().getProperties();
		String value = config == null ? null : config.getProperty(parameter.getKey());
		return value != null ? value : parameter.getDefaultValue();
	}
}
