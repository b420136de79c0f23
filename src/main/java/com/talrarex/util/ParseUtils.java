/*
 * Converts a form string into a value of the same type as the sample object passed in, covering
 * Double, Float, Long, Integer, Boolean and Date. For any other sample it returns the string
 * itself. Parsing failures do not propagate: numbers fall back to zero and dates to the epoch.
 */
package com.talrarex.util;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ParseUtils {
    
    private static Logger log = Logger.getLogger(ParseUtils.class);

    // c jest danego typu, projekt zwraca obiekt tego samego rodzaju
    public static Object SetObjectValue(Object c, String value) {
	log.debug("SetObjectValue...");
	if (c instanceof Double) {
	    try {
		// Null or empty input becomes zero. Spaces and backslashes are stripped and commas become
		// dots, so "1 234,5" parses as 1234.5. By contrast, "1.234,5" becomes "1.234.5", fails to
		// parse, and yields 0.0.
		if (StringUtils.isEmpty(value))
		    value = "0";

		value = value.replace(" ", "");
		log.debug("double");
		String sVariableValue = value.replaceAll("[\\\\]", "");
		sVariableValue = sVariableValue.replaceAll("[,]", ".");
		sVariableValue = sVariableValue.replaceAll("[ ]", "");

		log.debug("float:" + sVariableValue);
		Double d = new Double(sVariableValue);
		log.debug("float:" + d);
		if (d == null)
		    Double.valueOf("0");
		c = d;
	    } catch (Exception e) {
		Double d = new Double("0");
		log.debug("float exception:" + d, e);
		if (d == null)
		    Double.valueOf("0");
		c = d;
	    }
	} else if (c instanceof Float) {
	    try {
		// For Float, Long and Integer a null value throws inside the try block, so null, like
		// unparseable text, gives zero. No comma handling is done here, so "2,5" gives 0.
		value = value.replace(" ", "");
		log.debug("float");
		c = Float.valueOf(value);
	    } catch (Exception e) {
		log.debug("float exception:" + value);
		c = Float.valueOf("0");
	    }
	} else if (c instanceof Long) {
	    try {
		value = value.replace(" ", "");
		log.debug("Long");
		c = new Long(value);
	    } catch (Exception e) {
		log.debug("Long exception:" + value);
		c = new Long("0");
	    }
	} else if (c instanceof Integer) {
	    try {
		value = value.replace(" ", "");
		log.debug("Integer");
		c = new Integer(value);
	    } catch (Exception e) {
		log.debug("Integer exception:" + value);
		c = new Integer("0");
	    }
	} else if (c instanceof Boolean) {
	    log.debug("bool");
	    // Only "TAK" or "on", ignoring case, give true. Null is treated as "NIE", and any other
	    // text gives false.
	    if (value == null) {
		value = "NIE";
	    }

	    if (value.compareToIgnoreCase("TAK") == 0
		    || value.compareToIgnoreCase("on") == 0) {
		c = Boolean.valueOf("true");
	    } else {
		c = Boolean.valueOf("false");
	    }
	} else if (c instanceof Date) {

	    try {
		log.debug("Date");
		// Backslashes, dashes and dots become slashes before Date.parse runs. Null or unparseable
		// input lands in the catch and yields new Date(0), the epoch.
		value = value.replaceAll("[\\\\]", "/");
		value = value.replaceAll("[-]", "/");
		value = value.replaceAll("[.]", "/");
		Date dt = new Date(Date.parse(value));
		c = dt;
	    } catch (Exception ex) {
		Date dt = new Date(0);
		c = dt;
	    }
	} else {
	    log.debug("string");
	    c = value;
	}
	log.debug("End of SetObjectValue...");
	return c;
    }
}
