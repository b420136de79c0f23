/*
 * Checks whether a text, once trimmed, would parse as the given number, boolean or String type;
 * the parsed value is thrown away.
 */
package com.valdador.pwfl.util;

import java.math.BigDecimal;

public final class CastUtils {

    private CastUtils() {
    }

    /** Whether the text parses as a value of the type (a number type, boolean or String). */
    public static boolean isParseableToType(String value, Class<?> type) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        try {
            if (type == int.class || type == Integer.class) {
                Integer.parseInt(text);
            } else if (type == long.class || type == Long.class) {
                Long.parseLong(text);
            } else if (type == float.class || type == Float.class) {
                Float.parseFloat(text);
            } else if (type == double.class || type == Double.class) {
                Double.parseDouble(text);
            } else if (type == short.class || type == Short.class) {
                Short.parseShort(text);
            } else if (type == BigDecimal.class) {
                new BigDecimal(text);
            } else if (type == boolean.class || type == Boolean.class) {
                // Only true or false in any case count, because Boolean.parseBoolean would turn
                // every other text into false.
                return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
            } else {
                // Any text counts as a String; every other type, such as Character or a date, is
                // reported as not parseable.
                return type == String.class;
            }
            return true;
        } catch (NumberFormatException e) {
            // Parse failures end here as false, including values out of range such as 40000 for a
            // short.
            return false;
        }
    }
}
