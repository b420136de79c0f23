/*
 * Parses optional numeric text: blank or null becomes null, and non-numeric text throws
 * NumberFormatException.
 */
package com.valdador.pwfl.web.util;

import org.apache.commons.lang3.StringUtils;

public class ServletUtils {

	public static Long readLong(String str){
		return StringUtils.isNotBlank(str) ? new Long(str) : null;
	}
	
}
