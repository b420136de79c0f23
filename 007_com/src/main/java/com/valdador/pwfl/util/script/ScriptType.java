/*
 * Script targets whose lowercase names serve as JSON values and script subdirectory names.
 */
package com.valdador.pwfl.util.script;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ScriptType {

    MOBILE("mobile"),
    DESKTOP("desktop");

    private String name;

    ScriptType(String name) {
        this.name = name;
    }

    @JsonValue
    public String getName() {
        return name;
    }
}
