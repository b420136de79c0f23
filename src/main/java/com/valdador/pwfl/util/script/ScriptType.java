/*
 * Lists the script variants, mobile and desktop, each with a hyphenated lowercase label.
 */
package com.valdador.pwfl.util.script;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ScriptType {
    MOBILE("mobile"),
    MOBILE_FORM("mobile-form"),
    MOBILE_HISTORY("mobile-history"),
    DESKTOP("desktop"),
    DESKTOP_FORM("desktop-form"),
    DESKTOP_HISTORY("desktop-history");

    private String name;

    ScriptType(String name) {
        this.name = name;
    };

    /**
     * Jackson writes each constant as this label, e.g. MOBILE_FORM becomes "mobile-form".
     */
    @JsonValue
    public String getName() {
        return name;
    }
}
