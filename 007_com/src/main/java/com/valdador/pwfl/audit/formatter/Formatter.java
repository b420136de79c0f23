package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.form.FormatterHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Default formatter that passes every event parameter through unchanged.
 */
public class Formatter implements FormatterHandler{
    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
        // Iteration order follows the source HashMap and is not defined.
        return new LinkedHashMap<String,String>(eventParams);
    }
}
