/*
 * Contract turning a raw parameter map into an ordered map of details.
 */
package com.valdador.pwfl.audit.form;

import java.util.HashMap;
import java.util.LinkedHashMap;

public interface FormatterHandler {
	LinkedHashMap<String, String> format(HashMap<String, String> aMap);
}
