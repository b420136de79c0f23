package com.talrarex.ini;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration file in INI form, read once when made:
 *
 * <pre>
 * ; comment
 * [Section]
 * Key=Value
 * </pre>
 *
 * Section and key names are matched ignoring case; values are trimmed. Lines before the first
 * section, lines without '=' and comments (';' or '#') are ignored.
 */
public class INIFile {

	private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> keyNames = new LinkedHashMap<String, Map<String, String>>();

	/** Reads the file; a file that can't be read fails with an UncheckedIOException. */
	public INIFile(String fileName) {
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			String section = null;
			String line;
			while ((line = in.readLine()) != null) {
				String l = line.trim();
				if (l.isEmpty() || l.startsWith(";") || l.startsWith("#")) {
					continue;
				}
				if (l.startsWith("[") && l.endsWith("]")) {
					section = l.substring(1, l.length() - 1).trim();
					section(section);
					continue;
				}
				int eq = l.indexOf('=');
				if (section == null || eq < 0) {
					continue;
				}
				String key = l.substring(0, eq).trim();
				section(section).put(key.toLowerCase(), l.substring(eq + 1).trim());
				keyNames.get(section.toLowerCase()).put(key.toLowerCase(), key);
			}
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private Map<String, String> section(String name) {
		String k = name.toLowerCase();
		if (!sections.containsKey(k)) {
			sections.put(k, new LinkedHashMap<String, String>());
			keyNames.put(k, new LinkedHashMap<String, String>());
		}
		return sections.get(k);
	}

	/** The value of the key in the section, or null when either is absent. */
	public String getStringProperty(String section, String key) {
		Map<String, String> s = section == null ? null : sections.get(section.toLowerCase());
		return s == null || key == null ? null : s.get(key.toLowerCase());
	}

	/** The names of the keys of the section, in file order; empty when there is no such section. */
	public String[] getPropertyNames(String section) {
		Map<String, String> names = section == null ? null : keyNames.get(section.toLowerCase());
		return names == null ? new String[0] : names.values().toArray(new String[0]);
	}
}
