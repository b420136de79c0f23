package com.valdador.pwfl.core.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The types of process variables and of the parameters of tasks, validators and data choosers.
 * Each constant is one Type; variables compare their types with these constants by identity.
 */
public final class Types {

	/** Text. */
	public static final Type<String> STRING = new BasicType<String>("STRING", String.class);

	/** Whole numbers, as Long. */
	public static final Type<Long> INTEGER = new BasicType<Long>("INTEGER", Long.class);

	/** Decimal numbers, as Double. */
	public static final Type<Double> FLOAT = new BasicType<Double>("FLOAT", Double.class);

	public static final Type<Boolean> BOOLEAN = new BasicType<Boolean>("BOOLEAN", Boolean.class);

	/** A day (text form yyyy-MM-dd). */
	public static final Type<Date> DATE = new BasicType<Date>("DATE", Date.class);

	/** A moment (text form yyyy-MM-dd HH:mm:ss). */
	public static final Type<Date> DATETIME = new BasicType<Date>("DATETIME", Date.class);

	/** The id of a process variable, whose value is read when the parameter is used. */
	public static final Type<String> VARIABLE = new BasicType<String>("VARIABLE", String.class);

	/** Several texts; an array variable stores them joined with ";". */
	public static final ArrayType<String> STRING_ARRAY = new StringArrayType();

	private Types() {
	}

	/** A type whose values are instances of one Java class. */
	private static class BasicType<T> implements Type<T> {

		private final String name;
		private final Class<T> javaClass;

		BasicType(String name, Class<T> javaClass) {
			this.name = name;
			this.javaClass = javaClass;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public boolean isInstance(Object value) {
			return javaClass.isInstance(value);
		}

		@Override
		public <X> X readAs(Object value, Class<X> target) {
			return convert(value, target, name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static class StringArrayType implements ArrayType<String> {

		@Override
		public String name() {
			return "STRING_ARRAY";
		}

		@Override
		public boolean isInstance(Object value) {
			return value instanceof String[];
		}

		@Override
		public <X> X readAs(Object value, Class<X> target) {
			if (value instanceof String[] && target == String.class) {
				return target.cast(String.join(";", (String[]) value));
			}
			if (value instanceof String && target == String[].class) {
				return target.cast(((String) value).split(";", -1));
			}
			return convert(value, target, name());
		}

		@Override
		public String toString() {
			return name();
		}
	}

	/**
	 * Reads a value as the target class: the value itself when it already is one, numbers across
	 * number classes, and text as a number, a boolean or a date (yyyy-MM-dd or yyyy-MM-dd
	 * HH:mm:ss); anything else as its text. Throws IllegalArgumentException when text does not
	 * read as the target class.
	 */
	static <X> X convert(Object value, Class<X> target, String typeName) {
		if (value == null) {
			return null;
		}
		if (target.isInstance(value)) {
			return target.cast(value);
		}
		try {
			if (target == String.class) {
				if (value instanceof Date) {
					return target.cast(formatDate((Date) value, typeName));
				}
				return target.cast(value.toString());
			}
			if (target == Long.class) {
				if (value instanceof Number) {
					return target.cast(((Number) value).longValue());
				}
				return target.cast(Long.valueOf(value.toString().trim()));
			}
			if (target == Integer.class) {
				if (value instanceof Number) {
					return target.cast(((Number) value).intValue());
				}
				return target.cast(Integer.valueOf(value.toString().trim()));
			}
			if (target == Double.class) {
				if (value instanceof Number) {
					return target.cast(((Number) value).doubleValue());
				}
				return target.cast(Double.valueOf(value.toString().trim().replace(',', '.')));
			}
			if (target == Boolean.class) {
				String text = value.toString().trim();
				if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
					return target.cast(Boolean.valueOf(text));
				}
			}
			if (target == Date.class) {
				return target.cast(parseDate(value.toString().trim()));
			}
		} catch (NumberFormatException | ParseException e) {
			throw new IllegalArgumentException("Value [" + value + "] of type " + typeName + " can not be read as " + target.getSimpleName(), e);
		}
		throw new IllegalArgumentException("Value [" + value + "] of type " + typeName + " can not be read as " + target.getSimpleName());
	}

	private static String formatDate(Date date, String typeName) {
		String pattern = "DATE".equals(typeName) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
		return new SimpleDateFormat(pattern).format(date);
	}

	private static Date parseDate(String text) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		sdf.setLenient(false);
		return sdf.parse(text);
	}
}
