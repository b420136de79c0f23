/*
 * Joins strings with a separator, optionally quoting each value, and drops the trailing separator.
 */
package com.talrarex.CUF.util.extension;

import java.util.Arrays;
import java.util.Map;

public class QueryUtils {

	public static String arrayToString(String[] array, String separator) {
		return listToString(Arrays.asList(array), separator);
	}
	
	public static String listToString(Iterable<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String string : list) {
			sb.append(string).append(separator);
		}
		if (sb.length() > 0) {
			return sb.substring(0, sb.length() - separator.length());
		}
		return "";
	}
	
	/**
	 * Each key in `order` yields a single-quoted value, and null or missing values become ''. For
	 * example, order {a,b} with data {a=1} and separator "," gives "'1',''".
	 */
	public static String mapToString(String[] order, Map<String, Object> data, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String key : order) {
			sb.append("'");
			if (data.get(key) != null) {
				sb.append(data.get(key));
			}
			sb.append("'")
			  .append(separator);
		}
		if (sb.length() > 0) {
			return sb.substring(0, sb.length() - separator.length());
		}
		return "";
	}
	
}
