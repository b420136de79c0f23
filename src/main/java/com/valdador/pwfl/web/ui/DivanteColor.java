package com.valdador.pwfl.web.ui;

import java.util.Arrays;

/**
 * The colors of the user interface that a document class or a favourites tile can be shown with; the code is
 * the name the web client uses.
 */
public enum DivanteColor {
    BLUE("blue");

    private final String code;

    DivanteColor(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The color of that code, or null when no color has it. */
    public static DivanteColor fromCode(String code) {
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
