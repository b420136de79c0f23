package com.valdador.pwfl.archive;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Type of a document class index: decides the column type of the index in the class's own
 * index table (pm_idx000&lt;classId&gt;) and how values given as text are read. Each type has the
 * name that the program stores for it in pm_docclass_indexes.type (the class screens and imports:
 * string, integer, float, date, list): an integer index holds whole numbers as a Long.
 */
public enum IndexType {
	STRING("string"), LONG("integer"), DOUBLE("float"), DATE("date"), DATETIME("datetime"), LIST("list");

	private static final DateTimeFormatter DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	private final String storedName;

	IndexType(String storedName) {
		this.storedName = storedName;
	}

	/** The name stored for this type in pm_docclass_indexes.type. */
	public String getStoredName() {
		return storedName;
	}

	/**
	 * Reads a type by its stored name or its own name, ignoring case; an unknown or blank name
	 * gives STRING, the type of a plain text index.
	 */
	public static IndexType getType(String name) {
		if (name != null) {
			for (IndexType t : values()) {
				if (t.storedName.equalsIgnoreCase(name.trim()) || t.name().equalsIgnoreCase(name.trim())) {
					return t;
				}
			}
		}
		return STRING;
	}

	/**
	 * Reads an index value as stored text (dates as yyyy-MM-dd, date-times as yyyy-MM-dd
	 * HH:mm:ss, decimals with a dot or comma): a LocalDate, LocalDateTime, Long or Double for
	 * those types, the text itself for the others. Blank text gives null; text that does not fit
	 * the type is given back unchanged.
	 */
	public Object parse(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		String value = text.trim();
		try {
			switch (this) {
			case LONG:
				return Long.valueOf(value);
			case DOUBLE:
				return Double.valueOf(value.replace(',', '.'));
			case DATE:
				return LocalDate.parse(value.length() > 10 ? value.substring(0, 10) : value);
			case DATETIME:
				if (value.length() > 19) {
					value = value.substring(0, 19);
				}
				if (value.length() == 10) {
					return LocalDate.parse(value).toLocalDateTime(org.joda.time.LocalTime.MIDNIGHT);
				}
				return DATE_TIME.parseLocalDateTime(value);
			default:
				return text;
			}
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
