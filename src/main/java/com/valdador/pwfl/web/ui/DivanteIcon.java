package com.valdador.pwfl.web.ui;

import java.util.Arrays;

/**
 * The icons of the user interface that a document class or a favourites tile can be shown with; the code is
 * the name the web client uses.
 */
public enum DivanteIcon {
    STAR("star");

    private final String code;

    DivanteIcon(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The icon of that code, or null when no icon has it. */
    public static DivanteIcon fromCode(String code) {
        return Arrays.stream(values()).filter(v -> v.code.equals(code)).findFirst().orElse(null);
    }
}
